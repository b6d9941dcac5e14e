/*
 * Monetization action backed by ProductAdvertiser: show prepares the placement before the base
 * show, clicks go to handleMonetization with the purchase options, and destroy releases the
 * manager.
 */
package io.tormera.sdk

import android.app.Activity

class InAppPurchaseAction(
    private val inAppPurchaseManager: ProductAdvertiser,
    context: ShowHandler2,
    logger: Logger,
) : MonetizationAction(context, logger) {

    override fun destroy() {
        inAppPurchaseManager.release()
    }

    override fun onOnlineMonetizationClick(activity: Activity, action: ActionEvent, completion: (MonetizationResult) -> Unit) {
        inAppPurchaseManager.handleMonetization(activity, action, purchaseOptions) {
            logger.debug("onOnlineMonetizationClick - result = $it")
            if (it is MonetizationResult.Purchased) {
                // A Purchased result must carry transactionId and quantity; otherwise the !!
                // throws before completion is called.
                TormeraPurchasedProduct(placement.id, it.productId, it.transactionId!!, it.quantity!!)
            }
            completion(it)
        }
    }

    override fun show(completion: (Activity, MonetizationResult) -> Unit) {
        inAppPurchaseManager.prepare(placement)
        super.show(completion)
    }
}
