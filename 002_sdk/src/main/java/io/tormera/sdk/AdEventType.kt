/*
 * Lists the ad and video-progress events that the SDK can report, each with a lowercase form of
 * its name.
 */
package io.tormera.sdk

import java.util.Locale

internal enum class AdEventType {
    IMPRESSION,
    REWARD_CLICK,
    REWARD_IMPRESSION,
    SKIP,
    AD_REWARD,
    VIDEO_START,
    VIDEO_1ST_QUARTILE,
    VIDEO_MIDPOINT,
    VIDEO_3RD_QUARTILE,
    VIDEO_END;

    /**
     * Locale.ROOT keeps the result the same on every device locale, so VIDEO_END always gives
     * video_end.
     */
    val lowercaseName: String
        get() = name.lowercase(Locale.ROOT)
}
