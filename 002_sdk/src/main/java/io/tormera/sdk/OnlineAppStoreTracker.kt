/*
 * Base tracker for an ad that sends the user to an app store. The impression is reported only on
 * the first trackOnlineOpportunity call per instance. The click is reported only on the first
 * trackClickAndOpen call, yet every call goes on to openStore. Subclasses supply openStore. The
 * two flags are this instance's only state.
 */
package io.tormera.sdk

import android.app.Activity
import java.util.Date

internal abstract class OnlineAppStoreTracker(
    private val logger: Logger,
    private val repository: AdRepository,
    private val ad: Ad
) : Marker {

    private var opportunityTracked = false
    private var clickTracked = false

    open fun trackOnlineOpportunity() {
        logger.verbose(TAG, "onlineAppStoreOpportunity - wasOnlineOpportunityTracked = $opportunityTracked")
        // The flag is set before reporting, so any later call returns here.
        if (opportunityTracked) return
        opportunityTracked = true

        val eventIDs: List<String> = emptyList()
        repository.analytics.trackEventWithData(
            if (eventIDs.isNotEmpty()) AnalyticEventMeta(
                name = "show_impression",
                stringListPayload = mapOf("event_object_ids" to eventIDs),
                priority = EventPriority.MEDIUM
            ) else AnalyticEventMeta(
                name = "show_impression",
                priority = EventPriority.MEDIUM
            ),
            ad, null, clickSource = null
        )
        // After the analytics event, the impression also goes to config.show with no click source.
        repository.config.show(AdEventType.IMPRESSION, ad, null, null)
    }

    open fun trackClickAndOpen(
        activity: Activity, clickerType: GestureType, orientation: ClickSource?, onClicked: (PermissionResult) -> Unit
    ) {
        logger.verbose(TAG, "onlineAppStore - wasOnlineClickTracked = $clickTracked")
        // A fresh unclaimed Reward is made on each call, stamped with the current epoch
        // milliseconds and the given click source.
        val reward = Reward(ad = ad, claimed = false, timestamp = Date().time, clickSource = orientation)
        // cr_click and REWARD_CLICK are sent only on the first click; later calls skip straight to
        // openStore.
        if (!clickTracked) {
            clickTracked = true

            val eventIDs: List<String> = emptyList()
            repository.analytics.trackEventWithData(
                if (eventIDs.isNotEmpty()) AnalyticEventMeta(
                    name = "cr_click",
                    payload = mapOf("action" to clickerType.apiName),
                    stringListPayload = mapOf("event_object_ids" to eventIDs),
                    priority = EventPriority.MEDIUM
                ) else AnalyticEventMeta(
                    name = "cr_click",
                    payload = mapOf("action" to clickerType.apiName),
                    priority = EventPriority.MEDIUM
                ),
                ad, null, clickSource = orientation,
            )
            repository.config.show(AdEventType.REWARD_CLICK, ad, null, orientation)
        }
        openStore(reward, activity, onClicked)
    }

    /**
     * Subclasses open the store for the reward and report the outcome through onClicked.
     */
    abstract fun openStore(reward: Reward, activity: Activity, onClicked: (PermissionResult) -> Unit)

    private companion object {
        const val TAG = "OnlineAppStoreTracker"
    }
}
