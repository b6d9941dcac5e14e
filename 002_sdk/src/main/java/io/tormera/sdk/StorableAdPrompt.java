/*
 * Holds two immutable flags, playback and dismiss, mapped to Room columns of the same names.
 * Equality and hashing both depend only on those two booleans, so any two instances with equal
 * flags are interchangeable.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.room.ColumnInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public final class StorableAdPrompt {
    /**
     * The Room column name is fixed here, so renaming the Java field leaves the stored column name
     * unchanged.
     */
    @ColumnInfo(name = "playback")
    public final boolean playback;
    @ColumnInfo(name = "dismiss")
    public final boolean dismiss;

    public StorableAdPrompt(boolean playback, boolean dismiss) {
        this.playback = playback;
        this.dismiss = dismiss;
    }

    @Override
    @NotNull
    public String toString() {
        return StringBuilderUtils.startBuilder("StorableAdPrompt(playback=")
            .append(this.playback).append(", dismiss=").append(this.dismiss).append(')').toString();
    }

    @Override
    public int hashCode() {
        // Each flag counts as 0 or 1, giving playback*31 + dismiss: (true,false) gives 31,
        // (false,true) gives 1, and (true,true) gives 32, so the four combinations never collide.
        return ((this.playback ? 1 : 0) * 31) + (this.dismiss ? 1 : 0);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StorableAdPrompt)) {
            return false;
        }
        StorableAdPrompt storableAdPrompt = (StorableAdPrompt)obj;
        if (this.playback != storableAdPrompt.playback) {
            return false;
        }
        if (this.dismiss != storableAdPrompt.dismiss) {
            return false;
        }
        return true;
    }
}
