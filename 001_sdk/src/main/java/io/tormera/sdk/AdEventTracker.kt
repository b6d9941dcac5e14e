/*
 * Records impression and click analytics for one ad through the repository from CompositeStore,
 * and starts the monetization flow. In this base implementation, only the first call of each kind
 * sends its event. handleMonetization adds web-shop extras to the click event only when the offer
 * can reach a valid HTTPS web shop. It then launches MonetizationActionCoroutine on every call.
 */
package io.tormera.sdk

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal abstract class AdEventTracker(
    private val logger: Logger,
    private val repository: CompositeStore,
    private val ad: Ad,
) : Marker {

    /**
     * These flags are never reset here, so repeated calls on one instance send nothing more.
     */
    private var wasOnlineOpportunityTracked = false
    private var wasOnlineClickTracked = false

    open fun trackOnlineOpportunity() {
        logger.log("onlineMonetizationOpportunity - wasOnlineOpportunityTracked = $wasOnlineOpportunityTracked")
        if (wasOnlineOpportunityTracked) {
            return
        }
        wasOnlineOpportunityTracked = true
        repository.getRepository().trackEvent(
            AnalyticsEvent(eventPriority = EventPriority.MEDIUM, eventName = "show_impression"),
            ad,
            null,
            null,
        )
    }

    open fun handleMonetization(activity: Activity, action: ActionEvent, choice: AdFormat?, completion: (MonetizationResult) -> Unit) {
        logger.log("onlineMonetization - wasOnlineClickTracked = $wasOnlineClickTracked")
        val monetization = MonetizationOffer(ad.reward, ad.offer)
        if (!wasOnlineClickTracked) {
            wasOnlineClickTracked = true
            val repository = repository.getRepository()
            // The reward URL is resolved by the concrete tracker.
            val rewardUrlResolver = (this as MonetizationAdTracker).rewardUrlResolver
            // WEB_SHOP_REWARD needs both a non-null webShopUrl and a resolved URL that passes the
            // HTTPS validator; otherwise DEFAULT is used.
            val extras = if (monetization.offer.webShopUrl != null
                && PurchaseFlowGuard.httpsUrlValidator.validate(rewardUrlResolver.resolve(monetization))
            ) {
                AnalyticsExtras.WEB_SHOP_REWARD
            } else {
                AnalyticsExtras.DEFAULT
            }
            // Keys from the extras come second, so an extras key named "action" would replace the
            // action value.
            val additionalParams = mapOf("action" to action.value) + (extras?.toMap() ?: emptyMap())
            val event = AnalyticsEvent(
                eventPriority = EventPriority.MEDIUM,
                eventName = "cr_click",
                additionalParams = additionalParams,
            )
            repository.trackEvent(event, ad, null, choice)
        }
        // The click is logged once, but every call starts a new monetization coroutine in its own
        // scope.
        val tracker = this as MonetizationAdTracker
        tracker.actionLogger.log("onMonetizationAction - reward = ${monetization.id}")
        CoroutineScope(tracker.dispatcher).launch {
            MonetizationActionCoroutine(monetization, tracker, activity, completion).run()
        }
    }
}
