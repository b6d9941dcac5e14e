/*
 * Gson-mapped immutable pair of a long timeout and an int limit, with value-based equality,
 * hashing and text form.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public final class TrackerConfig {

    /**
     * The JSON names timeout and limit come from SerializedName; the class sets no unit and no
     * range for either value.
     */
    @SerializedName(value = "timeout")
    private final long timeout;

    @SerializedName(value = "limit")
    private final int limit;

    public TrackerConfig(long timeout, int limit) {
        this.timeout = timeout;
        this.limit = limit;
    }

    public final long getTimeout() {
        return this.timeout;
    }

    public final int getLimit() {
        return this.limit;
    }

    @Override
    @NotNull
    public String toString() {
        // The text form is labelled TrackerConfigDTO, not TrackerConfig, so log searches must use
        // that label.
        StringBuilder sb = StringBuilders.newStringBuilder("TrackerConfigDTO(timeout=");
        sb.append(timeout);
        sb.append(", limit=");
        sb.append(limit);
        sb.append(')');
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // e.g. timeout 5000 and limit 10 give 5000*31 + 10 = 155010.
        int result = Long.hashCode(this.timeout);
        result *= 31;
        result += Integer.hashCode(this.limit);
        return result;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }
        // A null argument or another type returns false.
        if (!(other instanceof TrackerConfig)) {
            return false;
        }
        TrackerConfig rhs = (TrackerConfig) other;
        // Both fields must match, the same two the hash uses.
        if (this.timeout != rhs.timeout) {
            return false;
        }
        return this.limit == rhs.limit;
    }
}
