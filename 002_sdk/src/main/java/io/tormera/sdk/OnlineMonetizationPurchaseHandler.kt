package io.tormera.sdk

import android.app.Activity

class OnlineMonetizationPurchaseHandler(
    val inAppPurchaseManager: MonetizationActionHandler,
    context: RewardedShowHandler,
    logger: Logger,
) : BaseAdController(context, logger) {

    /**
     * The context is attached to the purchase manager before the base listener is set.
     */
    override fun setShowListener(completion: (activity: Activity, result: PermissionResult) -> Unit) {
        inAppPurchaseManager.attachContext(context)
        super.setShowListener(completion)
    }

    override fun showAction(activity: Activity, action: MonetizationAction, completion: (PermissionResult) -> Unit) {
        inAppPurchaseManager.onMonetizationClick(activity, action, showListener) {
            logger.i { "onOnlineMonetizationClick - result = $it" }
            // A Success must carry a token and a quantity; either being null throws
            // NullPointerException before completion runs.
            if (it is PermissionResult.Success) {
                TormeraPurchasedProduct(
                    context.placementId(),
                    it.monetizationId,
                    it.monetizationToken!!,
                    it.monetizationQuantity!!,
                )
            }
            // completion runs for every result, not only Success.
            completion(it)
        }
    }

    /**
     * The purchase manager is released once the show ends.
     */
    override fun onShowFinished() {
        inAppPurchaseManager.release()
    }

    override fun isReady2(): Boolean {
        return inAppPurchaseManager.isReady
    }
}
