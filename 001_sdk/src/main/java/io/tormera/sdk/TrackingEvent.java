package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

/**
 * Playback progress marks in playback order, each tied to one EventType.
 */
public enum TrackingEvent {
    START(EventType.START),
    FIRST_QUARTILE(EventType.FIRST_QUARTILE),
    MIDPOINT(EventType.MIDPOINT),
    THIRD_QUARTILE(EventType.THIRD_QUARTILE);

    @NotNull
    public final EventType eventType;

    TrackingEvent(EventType eventType) {
        this.eventType = eventType;
    }
}
