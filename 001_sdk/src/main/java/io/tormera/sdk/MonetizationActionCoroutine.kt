/*
 * Runs one monetization action and, on each path that finishes normally, calls the callback once.
 * The web shop is tried only when the offer has a web shop product and the URL builder returns a
 * URL. If the URL is invalid or the launch returns false, the code falls through to the in-app
 * purchase, which runs on the purchase manager's dispatcher.
 */
package io.tormera.sdk

import android.app.Activity
import kotlinx.coroutines.withContext

/** Handles a monetization action: opens the web shop when possible, otherwise starts the in-app purchase flow. */
class MonetizationActionCoroutine(
    private val reward: MonetizationOffer,
    private val controller: ProductAdvertiser,
    private val activity: Activity,
    private val callback: (MonetizationResult) -> Unit,
) {
    suspend fun run() {
        val state = reward.details
        val productId = state.webShopProduct
        val url = controller.webShopUrlBuilder.build(reward)

        // Events from either flow are tracked against the controller's current repository value
        // and its ad, with no extras.
        val reportEvent: (AnalyticsEvent) -> Unit = { event ->
            AdSession.trackEvent(controller.repository2.current(), event, controller.ad2, extras = null)
        }

        if (productId != null && url != null) {
            val launcher = controller.webShopLauncher
            // An invalid URL skips the launch entirely, so control goes on to the purchase flow
            // below.
            val webShopResult = if (!WebShopLauncher.isValidUrl(url)) {
                false
            } else {
                withContext(
                    launcher.dispatcher,
                    WebShopLaunchLambda(launcher, activity, url, reportEvent, productId.id, AnalyticsExtras.WEB_SHOP),
                )
            }
            if (webShopResult) {
                controller.logger.debug("onMonetizationAction - redirected to web shop, reward = ${reward.id}")
                callback(MonetizationResult.WebShopRedirect)
                return
            }
        }

        val adSource: AdSource = OfferAdSource(state)
        val adUnit = AdRequest(
            adSource.id,
            adSource.title,
            adSource.description(activity),
            adSource.price,
            adSource.image,
        )
        val purchaseManager = controller.purchaseManager
        // productId can still be null here, for example when no web shop product exists; the
        // purchase then gets null product ids.
        val purchaseResult = withContext(
            purchaseManager.dispatcher,
            InAppPurchaseLambda(
                purchaseManager,
                adUnit,
                reportEvent,
                productId?.let { AdProductIds(it.storeId, it.storeSecondaryId) },
                activity,
            ),
        )
        controller.logger.debug("onMonetizationAction - result = $purchaseResult for reward = ${reward.id}")
        callback(purchaseResult)
    }
}
