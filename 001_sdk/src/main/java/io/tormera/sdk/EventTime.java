/*
 * Immutable pair of timestamps for one event, wall-clock epoch milliseconds and milliseconds since
 * boot, with value-based equality, hashing and text form.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public final class EventTime {
    public final long epochMillis;
    public final long millisSinceBoot;

    public EventTime(long epochMillis,
              long millisSinceBoot) {
        this.epochMillis = epochMillis;
        this.millisSinceBoot = millisSinceBoot;
    }

    @Override
    @NotNull
    public String toString() {
        // Produces text like EventTime(epochMillis=1, millisSinceBoot=2).
        StringBuilder sb = StringBuilders.newStringBuilder("EventTime(epochMillis=");
        sb.append(this.epochMillis);
        sb.append(", millisSinceBoot=");
        sb.append(this.millisSinceBoot);
        sb.append(')');
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // The hash is 31 * hash(epochMillis) + hash(millisSinceBoot), so field order matters; e.g.
        // (1, 2) gives 31 + 2 = 33, while (2, 1) gives 63.
        int result = Long.hashCode(this.epochMillis);
        result *= 31;
        result += Long.hashCode(this.millisSinceBoot);
        return result;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }
        // instanceof is false for null, so a null argument returns false instead of throwing.
        if (!(other instanceof EventTime)) {
            return false;
        }
        EventTime rhs = (EventTime) other;
        // Both fields must match, the same two fields the hash uses, so equal objects always hash
        // alike.
        if (this.epochMillis != rhs.epochMillis) {
            return false;
        }
        return this.millisSinceBoot == rhs.millisSinceBoot;
    }
}
