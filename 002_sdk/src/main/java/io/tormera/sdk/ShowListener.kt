package io.tormera.sdk

/**
 * adInfo may be null only in onShowFailed. The last two callbacks have empty defaults, so
 * implementers may skip them.
 */
interface ShowListener {

    /**
     * Called when there was an error during ad showing
     */
    fun onShowFailed(adInfo: TormeraAdInfo?, error: ShowError)

    /**
     * Called when ad was shown
     */
    fun onShowImpression(adInfo: TormeraAdInfo)

    /**
     * Called when the ad was completely viewed
     */
    fun onShowCompleted(adInfo: TormeraAdInfo)

    /**
     * Called when player earns reward
     */
    fun onUserEarnedReward(adInfo: TormeraAdInfo, reward: TormeraReward)

    /**
     * Called on an ad playback event
     */
    fun onShowPlaybackEvent(adEventInfo: TormeraAdEventInfo) {}

    /**
     * Called when user clicks any action
     */
    fun onShowAction(adEventInfo: TormeraAdEventInfo) {}
}
