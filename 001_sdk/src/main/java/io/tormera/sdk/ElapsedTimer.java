/*
 * Measures wall-clock milliseconds since startTimeMillis, which callers assign directly.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 0)
public final class ElapsedTimer {
    public long startTimeMillis;

    public final long getElapsedMillis() {
        // Zero marks the timer as unstarted. Example: a start of 1000 and a current time of 1500
        // give 500.
        if (this.startTimeMillis != 0) {
            return System.currentTimeMillis() - this.startTimeMillis;
        }
        throw new IllegalStateException("Not started yet");
    }
}
