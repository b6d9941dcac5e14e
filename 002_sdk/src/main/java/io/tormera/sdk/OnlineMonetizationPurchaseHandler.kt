/*
 * Adapts a MonetizationActionHandler to the BaseAdController rewarded contract. It tracks an
 * opportunity when the show listener is set and again when the show finishes. It delegates
 * readiness and the click action to the handler and builds a TormeraPurchasedProduct on success.
 */
package io.tormera.sdk

import android.app.Activity

internal class OnlineMonetizationPurchaseHandler(
    val inAppPurchaseManager: MonetizationActionHandler,
    context: RewardedShowHandler,
    logger: Logger,
) : BaseAdController(context, logger) {

    /**
     * The purchase option is shown before the base listener is set.
     */
    override fun setShowListener(completion: (activity: Activity, result: PermissionResult) -> Unit) {
        inAppPurchaseManager.trackOnlineOpportunity()
        super.setShowListener(completion)
    }

    override fun showAction(activity: Activity, action: GestureType, completion: (PermissionResult) -> Unit) {
        // On Success the token and quantity must be non-null. Otherwise the !! throws before
        // completion runs.
        inAppPurchaseManager.trackClickAndOpen(activity, action, clickSource) {
            logger.i { "onOnlineMonetizationClick - result = $it" }
            if (it is PermissionResult.Success) {
                TormeraPurchasedProduct(
                    getView().id,
                    it.monetizationId,
                    it.monetizationToken!!,
                    it.monetizationQuantity!!,
                )
            }
            // Every result, success or not, reaches completion after logging.
            completion(it)
        }
    }

    /**
     * Once online, the purchase option counts as shown.
     */
    override fun onShowFinished() {
        inAppPurchaseManager.trackOnlineOpportunity()
    }

    override fun isReady(): Boolean {
        return inAppPurchaseManager.isReady
    }
}
