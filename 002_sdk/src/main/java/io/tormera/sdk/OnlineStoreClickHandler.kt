/*
 * Records one click event for a batch of reward offers that open an online store, then passes the
 * last offer to a subclass to open. The tracking flag belongs to the handler instance, so only the
 * first call on an instance can report the click. Later calls go straight to processOnlineClick.
 */
package io.tormera.sdk

import android.app.Activity
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

// Shared logic for handling clicks on reward offers that open online stores.
internal abstract class OnlineStoreClickHandler(
    private val logger: Logger,
    internal val repository: AdRepository,
    internal val ioDispatcher: CoroutineDispatcher,
) {
    private var wasOnlineClickTracked = false
    protected var clickInFlight = false

    /**
     * Set once the chaser has reported its offers' impression through this handler.
     */
    var wasOnlineOpportunityTracked = false

    open suspend fun processOnlineClickActionLoop(
        activity: Activity,
        monetizationAction: MonetizationAction,
        offers: List<Reward>,
        onResult: (PermissionResult) -> Unit,
    ) {
        logger.log(MyLevel.Debug, "onlineAppStore - wasOnlineClickTracked = $wasOnlineClickTracked")
        // offers.last() throws on an empty list, so callers must pass at least one offer.
        val offerToOpen = offers.last()
        if (!wasOnlineClickTracked) {
            wasOnlineClickTracked = true // mark as tracked to avoid duplicate tracking
            // Only offers whose own flag is still false count. For example, offers A, B and C with
            // B already tracked give A and C, so C is reported as the clicked offer and A goes
            // into event_object_ids.
            val notTrackedClicks = offers.filter { !it.wasInstallClickTracked }
            if (notTrackedClicks.isNotEmpty()) {
                logger.log(MyLevel.Debug, "onlineAppStore - mark offer as tracked ids: ${notTrackedClicks.joinToString(transform = AdIdExtractor)}")
                val offerToTrack = notTrackedClicks.last()
                val objectIds = notTrackedClicks.dropLast(1).map { it.id }
                val meta = mapOf("action" to monetizationAction.apiName)
                // With a single untracked offer, objectIds is empty and the event leaves out the
                // ids map.
                val payloadEvent =
                    if (objectIds.isNotEmpty()) {
                        AnalyticEventMeta(
                            "cr_click",
                            meta,
                            mapOf("event_object_ids" to objectIds),
                            EventPriority.MEDIUM,
                        )
                    } else {
                        AnalyticEventMeta(
                            "cr_click",
                            meta,
                            priority = EventPriority.MEDIUM,
                        )
                    }
                // The same offer is reported twice: once as an analytics event and once as a
                // REWARD_CLICK config report, both marked OFFLINE.
                repository.analytics.trackDetailedEvent(payloadEvent, offerToTrack.adType, offerToTrack.advertising, offerToTrack.id, offerToTrack.adFlowSource, offerToTrack.segmentControlState, NetworkStatus.OFFLINE, offerToTrack.clickSource, null, null, null)
                repository.config.showDetailed(AdEventType.REWARD_CLICK, offerToTrack.adType, offerToTrack.advertising, offerToTrack.id, offerToTrack.adFlowSource, offerToTrack.segmentControlState, NetworkStatus.OFFLINE, offerToTrack.clickSource, null)
                withContext(ioDispatcher) {
                    // The per-offer flags are set only after both reports have been sent, and the
                    // write runs on ioDispatcher.
                    notTrackedClicks.forEach { it.wasInstallClickTracked = true }
                }
            }
        }
        processOnlineClick(offerToOpen, activity, onResult)
    }

    protected abstract suspend fun processOnlineClick(
        offerToOpen: Reward,
        activity: Activity,
        onResult: (PermissionResult) -> Unit,
    )
}
