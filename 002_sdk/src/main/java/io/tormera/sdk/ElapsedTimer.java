/*
 * Returns milliseconds of wall-clock time since startTimeMillis, which a caller must set first.
 * The default of 0 counts as not started and throws IllegalStateException.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 0)
public final class ElapsedTimer {
    public long startTimeMillis;

    public long elapsedMillis() {
        long start = this.startTimeMillis;
        if (start != 0) {
            return System.currentTimeMillis() - start;
        }
        throw new IllegalStateException("Not started yet");
    }
}
