/*
 * Holds two immutable integers, countdown and delay, which Room's ColumnInfo stores under columns
 * of the same names, and compares instances by value. equals checks countdown first and delay
 * second, and hashCode mixes the same two fields in that order, so equal objects share a hash.
 * Unlike the prompt flags, both values are plain ints with no range check, so negative or zero
 * values are kept as given.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.room.ColumnInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(
   parameters = 0
)
public final class StorableAdSkip extends Object {
    @ColumnInfo(
       name = "countdown"
    )
    public final int countdown;
    @ColumnInfo(
       name = "delay"
    )
    public final int delay;

    public StorableAdSkip(int countdown, int delay) {
        this.countdown = countdown;
        this.delay = delay;
    }

    @Override
    @NotNull
    public String toString() {
        return StringBuilderFactory.create("StorableAdSkip(countdown=").append(this.countdown).append(", delay=").append(this.delay).append(')').toString();
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns the int itself, so countdown 5 and delay 3 give 5*31+3 = 158;
        // large values wrap around in int arithmetic without error.
        int countdownHash = Integer.hashCode(this.countdown);
        return countdownHash * 31 + Integer.hashCode(this.delay);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof StorableAdSkip)) {
            return false;
        } else {
            StorableAdSkip that = (StorableAdSkip)other;
            if (this.countdown != that.countdown) {
                return false;
            } else {
                return this.delay == that.delay;
            }
        }
    }
}
