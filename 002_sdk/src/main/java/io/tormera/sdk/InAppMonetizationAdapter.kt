/*
 * Adapts a MonetizationActionHandler to the BaseAdController2 show flow, with readiness taken from
 * the handler's isAvailable. Setting a show listener and finishing a show both call
 * trackOnlineOpportunity. A show action passes the activity, the gesture and clickSource to
 * trackClickAndOpen, then forwards whatever result its callback delivers to the caller's
 * completion.
 */
package io.tormera.sdk

import android.app.Activity

internal class InAppMonetizationAdapter(
    val inAppPurchaseManager: MonetizationActionHandler,
    context: RewardedShowHandler,
    logger: Logger,
) : BaseAdController2(context, logger) {

    override fun isReady(): Boolean {
        return inAppPurchaseManager.isAvailable
    }

    override fun setShowListener(completion: (Activity, Result2) -> Unit) {
        // Shows the purchase option before the base class stores the completion.
        inAppPurchaseManager.trackOnlineOpportunity()
        super.setShowListener(completion)
    }

    override fun showAction(
        activity: Activity,
        action: GestureType,
        completion: (Result2) -> Unit
    ) {
        inAppPurchaseManager.trackClickAndOpen(activity, action, clickSource) { result ->
            logger.debug("onOnlineMonetizationClick - result = $result")
            when (result) {
                is PermissionResult.Success -> {
                    val product = TormeraPurchasedProduct(
                        id = getView().id,
                        orderId = result.monetizationId,
                        purchaseToken = result.monetizationToken!!,
                        quantity = result.monetizationQuantity!!
                    )
                }

                else -> {
                    // Do nothing
                }
            }
            // The completion runs once for every result the handler's callback delivers,
            // successful or not, after the result has been logged.
            completion(result)
        }
    }

    override fun onShowFinished() {
        inAppPurchaseManager.trackOnlineOpportunity()
    }
}
