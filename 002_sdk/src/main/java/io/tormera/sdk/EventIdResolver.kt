/*
 * Picks, for an ad event, the matching list of tracker URLs from the ad's tracker, with one branch
 * per event type.
 */
package io.tormera.sdk

/**
 * Maps an ad event to the ad's tracker URLs for that event.
 */
internal object EventIdResolver {
    fun resolveEventIds(advertising: Advertising, event: AdEventType): List<String> {
        val tracker = advertising.tracker
        // The when is an expression with no else branch, so it must cover every AdEventType; a new
        // constant fails to compile until it gets a list here.
        return when (event) {
            AdEventType.IMPRESSION -> tracker.impression
            AdEventType.REWARD_CLICK -> tracker.rewardClick
            AdEventType.REWARD_IMPRESSION -> tracker.rewardImpression
            AdEventType.SKIP -> tracker.skip
            AdEventType.AD_REWARD -> tracker.adReward
            AdEventType.VIDEO_START -> tracker.videoStart
            AdEventType.VIDEO_1ST_QUARTILE -> tracker.video1stQuartile
            AdEventType.VIDEO_MIDPOINT -> tracker.videoMidpoint
            AdEventType.VIDEO_3RD_QUARTILE -> tracker.video3rdQuartile
            AdEventType.VIDEO_END -> tracker.videoEnd
        }
    }
}
