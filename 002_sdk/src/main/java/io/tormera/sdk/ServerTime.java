/*
 * Gson-mapped wrapper around one long timestamp with value equality. equals, hashCode and toString
 * all derive from that field alone, and component1 returns it.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public final class ServerTime {
    /**
     * Gson reads the JSON key server_timestamp into this field, and the field stays 0 if the key
     * is absent.
     */
    @SerializedName("server_timestamp")
    private long timestamp;

    public final long component1() {
        return this.timestamp;
    }

    @Override
    @NotNull
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A timestamp of 42 yields ServerTime(timestamp=42).
        sb.append("ServerTime(timestamp=").append(this.timestamp).append(')');
        return sb.toString();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.timestamp);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServerTime)) {
            return false;
        }
        ServerTime serverTime = (ServerTime) obj;
        if (this.timestamp != serverTime.timestamp) {
            return false;
        }
        return true;
    }
}
