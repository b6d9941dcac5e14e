/*
 * Decorates a ShowListener so that each callback is passed on to the wrapped listener. Impression,
 * playback, action, completion and reward callbacks are first written to the SDK logger, tagged
 * with the ad format. The two terminal callbacks, failure and completion, also set the shared
 * TormeraAds.state back to IDLE while holding TormeraAds.stateLock, and they do this before the
 * wrapped listener is called.
 */
package io.tormera.sdk

import io.tormera.sdk.TormeraAds.Companion.AdState

/**
 * Wraps a [ShowListener] and logs its callbacks.
 *
 * Also resets [TormeraAds.state] back to [AdState.IDLE] on terminal callbacks ([onShowFailed]
 * and [onShowCompleted]).
 */
internal class LoggingShowListener(
    private val listener: ShowListener,
    private val format: AdType
) : ShowListener {

    /**
     * Unlike the other callbacks, this one writes no log entry; it only resets the state and
     * forwards a new ShowError built from the failing error's type alone.
     */
    override fun onShowFailed(info: TormeraAdInfo?, error: ShowError) {
        synchronized(TormeraAds.stateLock) {
            TormeraAds.state = AdState.IDLE
        }
        listener.onShowFailed(
            info,
            ShowError(
                type = error.type
            )
        )
    }

    override fun onShowImpression(adInfo: TormeraAdInfo) {
        TormeraAds.logger.uLog {
            Log2.Message(
                "onShowImpression",
                mapOf(
                    "format" to format.toString(),
                    "impressionId" to adInfo.impressionId
                )
            )
        }
        listener.onShowImpression(adInfo)
    }

    override fun onShowPlaybackEvent(adEventInfo: TormeraAdEventInfo) {
        TormeraAds.logger.uLog {
            Log2.Message(
                "onShowPlaybackEvent",
                mapOf(
                    "format" to format.toString(),
                    "eventType" to adEventInfo.eventType
                )
            )
        }
        listener.onShowPlaybackEvent(adEventInfo)
    }

    override fun onShowAction(adEventInfo: TormeraAdEventInfo) {
        TormeraAds.logger.uLog {
            Log2.Message(
                "onShowAction",
                mapOf(
                    "format" to format.toString(),
                    "eventType" to adEventInfo.eventType
                )
            )
        }
        listener.onShowAction(adEventInfo)
    }

    override fun onShowCompleted(adInfo: TormeraAdInfo) {
        TormeraAds.logger.uLog {
            Log2.Message(
                "onShowCompleted",
                mapOf("format" to format.toString())
            )
        }
        // The state becomes IDLE before the wrapped listener runs, so code in its onShowCompleted
        // already sees the SDK as idle.
        synchronized(TormeraAds.stateLock) {
            TormeraAds.state = AdState.IDLE
        }

        listener.onShowCompleted(adInfo)
    }

    /**
     * A reward is not terminal, so the state is left unchanged here; the reward id goes into the
     * log entry.
     */
    override fun onUserEarnedReward(adInfo: TormeraAdInfo, reward: TormeraReward) {
        TormeraAds.logger.uLog {
            Log2.Message(
                "onUserEarnedReward",
                mapOf(
                    "format" to format.toString(),
                    "rewardId" to reward.id
                )
            )
        }
        listener.onUserEarnedReward(adInfo, reward)
    }
}
