/*
 * Supplies the non-null AdSession used for analytics tracking.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public interface TrackerProvider {
    @NotNull
    AdSession getTracker();
}
