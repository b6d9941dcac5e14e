/*
 * An immutable value that pairs an int countdown with an int delay, each mapped to its own column.
 * equals, hashCode and toString use exactly these two fields.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.room.ColumnInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public final class StorableAdSkip {

    @ColumnInfo(name = "countdown")
    public final int countdown;

    @ColumnInfo(name = "delay")
    public final int delay;

    public StorableAdSkip(int countdown, int delay) {
        this.countdown = countdown;
        this.delay = delay;
    }

    @Override
    @NotNull
    public String toString() {
        return StringBuilderUtils.startBuilder("StorableAdSkip(countdown=").append(this.countdown).append(", delay=").append(this.delay).append(')').toString();
    }

    @Override
    public int hashCode() {
        // Combines the fields as countdown * 31 + delay; countdown 5 and delay 2 give 157. Objects
        // that are equal therefore always hash alike.
        int result = Integer.hashCode(this.countdown);
        return (result * 31) + Integer.hashCode(this.delay);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also rejects null, so equals(null) returns false.
        if (!(obj instanceof StorableAdSkip)) {
            return false;
        }
        StorableAdSkip other = (StorableAdSkip) obj;
        if (this.countdown != other.countdown) {
            return false;
        }
        if (this.delay != other.delay) {
            return false;
        }
        return true;
    }
}
