package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

/**
 * Playback progress marks in playback order, each tied to one VideoProgress.
 */
public enum TrackingEvent {
    START(VideoProgress.START),
    FIRST_QUARTILE(VideoProgress.FIRST_QUARTILE),
    MIDPOINT(VideoProgress.MIDPOINT),
    THIRD_QUARTILE(VideoProgress.THIRD_QUARTILE);

    @NotNull
    public final VideoProgress eventType;

    TrackingEvent(VideoProgress eventType) {
        this.eventType = eventType;
    }
}
