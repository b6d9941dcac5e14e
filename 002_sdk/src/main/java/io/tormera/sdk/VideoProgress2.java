/*
 * Pairs each of four playback milestones (start, first quartile, midpoint, third quartile) with a
 * VideoProgress value and the matching AdEventType, so code holding one constant can reach both
 * forms.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public enum VideoProgress2 {
    START(VideoProgress.START, AdEventType.VIDEO_START),
    FIRST_QUARTILE(VideoProgress.FIRST_QUARTILE, AdEventType.VIDEO_1ST_QUARTILE),
    MIDPOINT(VideoProgress.MIDPOINT, AdEventType.VIDEO_MIDPOINT),
    THIRD_QUARTILE(VideoProgress.THIRD_QUARTILE, AdEventType.VIDEO_3RD_QUARTILE);

    @NotNull
    public final VideoProgress trackingEvent;
    @NotNull
    public final AdEventType videoEvent;

    /**
     * Both fields are final and set only here, so each constant keeps a single fixed pairing.
     */
    VideoProgress2(VideoProgress videoProgress, AdEventType adEventType) {
        this.trackingEvent = videoProgress;
        this.videoEvent = adEventType;
    }
}
