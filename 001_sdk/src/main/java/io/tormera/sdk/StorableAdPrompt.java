/*
 * Holds two immutable flags, playback and dismiss, which Room's ColumnInfo maps to columns of the
 * same names, and gives the pair value semantics. Two instances are equal and hash alike exactly
 * when both flags match, so they can serve as set members or map keys. The names line up with the
 * nullable configpromptplayback and configpromptdismiss columns in the StorableAdvertising schema.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.room.ColumnInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(
   parameters = 0
)
public final class StorableAdPrompt extends Object {
    @ColumnInfo(
       name = "playback"
    )
    public final boolean playback;
    @ColumnInfo(
       name = "dismiss"
    )
    public final boolean dismiss;

    public StorableAdPrompt(boolean playback, boolean dismiss) {
        this.playback = playback;
        this.dismiss = dismiss;
    }

    @Override
    @NotNull
    public String toString() {
        return StringBuilderFactory.create("StorableAdPrompt(playback=").append(this.playback).append(", dismiss=").append(this.dismiss).append(')').toString();
    }

    @Override
    public int hashCode() {
        // Each flag hashes to 0 or 1 and the first is scaled by 31, so the four combinations give
        // distinct codes: false/false 0, false/true 1, true/false 31, true/true 32.
        int playbackHash = this.playback ? 1 : 0;
        int result = playbackHash * 31;
        int dismissHash = this.dismiss ? 1 : 0;
        return result + dismissHash;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof StorableAdPrompt)) {
            return false;
        } else {
            StorableAdPrompt that = (StorableAdPrompt)other;
            if (this.playback != that.playback) {
                return false;
            } else {
                return this.dismiss == that.dismiss;
            }
        }
    }
}
