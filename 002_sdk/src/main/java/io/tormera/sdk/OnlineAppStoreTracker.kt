package io.tormera.sdk

import android.app.Activity
import java.util.Date

internal abstract class OnlineAppStoreTracker(
    private val logger: Logger,
    private val repository: AdSessionProvider,
    private val ad: Ad
) : Marker {

    /**
     * Per-instance flags, so impression and click analytics fire at most once per tracker.
     */
    private var opportunityTracked = false
    private var clickTracked = false

    open fun trackOnlineOpportunity() {
        logger.verbose(TAG, "onlineAppStoreOpportunity - wasOnlineOpportunityTracked = $opportunityTracked")
        if (opportunityTracked) return
        opportunityTracked = true

        val eventIDs: List<Any> = emptyList()
        repository.analyticsTracker().showBanner(
            if (eventIDs.isNotEmpty()) AnalyticEventMeta(
                event = "show_impression",
                stringListPayload = mapOf("event_object_ids" to eventIDs),
                priority = Priority.MEDIUM
            ) else AnalyticEventMeta(
                event = "show_impression",
                priority = Priority.MEDIUM
            ),
            ad, null, orientation = null
        )
        // The ad event goes out together with the analytics event, under the same once-only flag.
        repository.adEventTracker().show(AdEventType.IMPRESSION, ad)
    }

    open fun trackClickAndOpen(
        activity: Activity, clickerType: GestureType, orientation: ClickSource?, onClicked: Callback3
    ) {
        logger.verbose(TAG, "onlineAppStore - wasOnlineClickTracked = $clickTracked")
        // The reward is built on every call and stamped with the current time, even when the click
        // was already tracked.
        val reward = Reward(ad = ad, isClaimed = false, unlockTime = Date().time, orientation = orientation)
        if (!clickTracked) {
            clickTracked = true

            val eventIDs: List<Any> = emptyList()
            repository.analyticsTracker().showBanner(
                if (eventIDs.isNotEmpty()) AnalyticEventMeta(
                    event = "cr_click",
                    payload = mapOf("action" to clickerType.apiName),
                    stringListPayload = mapOf("event_object_ids" to eventIDs),
                    priority = Priority.MEDIUM
                ) else AnalyticEventMeta(
                    event = "cr_click",
                    payload = mapOf("action" to clickerType.apiName),
                    priority = Priority.MEDIUM
                ),
                ad, null, orientation = orientation,
            )
            repository.adEventTracker().show(AdEventType.REWARD_CLICK, ad, null, orientation = orientation)
        }
        // The store opens on every call; only the tracking above is deduplicated.
        openStore(reward, activity, onClicked)
    }

    /**
     * Subclasses decide how the store is opened and when onClicked is called.
     */
    abstract fun openStore(reward: Reward, activity: Activity, onClicked: Callback3)
}
