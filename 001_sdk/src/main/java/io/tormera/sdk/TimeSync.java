/*
 * Gson-mapped value holding a server timestamp and three monotonic counters. The first two fields
 * are final; the last two are not, though the class declares only getters for them. copy builds a
 * new instance that takes each field from either the arguments or an existing TimeSync, chosen by
 * a bit mask. Equality and hashing use all four fields.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Time sync information (combination of timestamp and boot information).
 */
@StabilityInferred(parameters = 0)
public final class TimeSync {
    /**
     * The JSON names come from SerializedName, so renaming a Java field keeps the wire format, and
     * editing an annotation changes it.
     */
    @SerializedName("server_timestamp")
    private final long serverTimestamp;
    @SerializedName("monotonic_timestamp_at_reset")
    private final long monotonicTimestampAtReset;
    /**
     * Non-final, unlike the two fields above, yet within this class it is set only by the
     * constructor.
     */
    @SerializedName("monotonic_timestamp_at_last_event")
    private long monotonicTimestampAtLastEvent;
    @SerializedName("monotonic_addition")
    private long monotonicAdditionBetweenReboots;

    public TimeSync(
        long serverTimestamp,
        long monotonicTimestampAtReset,
        long monotonicTimestampAtLastEvent,
        long monotonicAdditionBetweenReboots
    ) {
        this.serverTimestamp = serverTimestamp;
        this.monotonicTimestampAtReset = monotonicTimestampAtReset;
        this.monotonicTimestampAtLastEvent = monotonicTimestampAtLastEvent;
        this.monotonicAdditionBetweenReboots = monotonicAdditionBetweenReboots;
    }

    /**
     * Bits 1, 2, 4 and 8 pick the fields in declaration order; e.g. mask 5 keeps serverTimestamp
     * and monotonicTimestampAtLastEvent from timeSync and uses the arguments for the other two,
     * mask 0 uses all arguments, and mask 15 copies timeSync.
     */
    public static TimeSync copy(
        TimeSync timeSync,
        long serverTimestamp,
        long monotonicTimestampAtReset,
        long monotonicTimestampAtLastEvent,
        long monotonicAdditionBetweenReboots,
        int mask
    ) {
        // Each set bit in mask takes that value from timeSync instead of the argument
        if ((mask & 1) != 0) {
            serverTimestamp = timeSync.serverTimestamp;
        }
        if ((mask & 2) != 0) {
            monotonicTimestampAtReset = timeSync.monotonicTimestampAtReset;
        }
        if ((mask & 4) != 0) {
            monotonicTimestampAtLastEvent = timeSync.monotonicTimestampAtLastEvent;
        }
        if ((mask & 8) != 0) {
            monotonicAdditionBetweenReboots = timeSync.monotonicAdditionBetweenReboots;
        }
        // Always a new object, even with mask 15 when every value equals timeSync's.
        return new TimeSync(
            serverTimestamp,
            monotonicTimestampAtReset,
            monotonicTimestampAtLastEvent,
            monotonicAdditionBetweenReboots
        );
    }

    public final long getServerTimestamp() {
        return this.serverTimestamp;
    }

    public final long getMonotonicTimestampAtReset() {
        return this.monotonicTimestampAtReset;
    }

    public final long getMonotonicTimestampAtLastEvent() {
        return this.monotonicTimestampAtLastEvent;
    }

    public final long getMonotonicAdditionBetweenReboots() {
        return this.monotonicAdditionBetweenReboots;
    }

    @Override
    @NotNull
    public String toString() {
        // Prints all four fields in declaration order, each labelled with its Java name, not its
        // JSON name.
        StringBuilder sb = StringBuilders.newStringBuilder("TimeSync(serverTimestamp=");
        sb.append(this.serverTimestamp);
        sb.append(", monotonicTimestampAtReset=");
        sb.append(this.monotonicTimestampAtReset);
        sb.append(", monotonicTimestampAtLastEvent=");
        sb.append(this.monotonicTimestampAtLastEvent);
        sb.append(", monotonicAdditionBetweenReboots=");
        sb.append(this.monotonicAdditionBetweenReboots);
        sb.append(')');
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Folds the four fields as ((a*31 + b)*31 + c)*31 + d, with int overflow wrapping; e.g.
        // all fields 1 gives 31, then 992, then 30783, and finally 30784.
        int serverTimestampHash = Long.hashCode(this.serverTimestamp) * 31;
        int monotonicTimestampAtResetHash = (serverTimestampHash + Long.hashCode(this.monotonicTimestampAtReset)) * 31;
        int monotonicTimestampAtLastEventHash = (monotonicTimestampAtResetHash + Long.hashCode(this.monotonicTimestampAtLastEvent)) * 31;
        return monotonicTimestampAtLastEventHash + Long.hashCode(this.monotonicAdditionBetweenReboots);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof TimeSync)) {
            return false;
        }

        TimeSync that = (TimeSync) other;
        // Compares the fields in declaration order and returns false at the first mismatch; it
        // uses the same four fields as hashCode, so equal objects hash alike.
        if (this.serverTimestamp != that.serverTimestamp) {
            return false;
        } else if (this.monotonicTimestampAtReset != that.monotonicTimestampAtReset) {
            return false;
        } else if (this.monotonicTimestampAtLastEvent != that.monotonicTimestampAtLastEvent) {
            return false;
        } else return this.monotonicAdditionBetweenReboots == that.monotonicAdditionBetweenReboots;
    }
}
