package io.tormera.sdk

import android.app.Activity

class InAppMonetizationAdapter(
    val inAppPurchaseManager: MonetizationActionHandler,
    context: RewardedShowHandler,
    logger: Logger,
) : BaseAdController2(context, logger) {

    override fun isReady(): Boolean {
        // Readiness depends only on the handler's availability.
        return inAppPurchaseManager.isAvailable
    }

    override fun setShowListener(completion: (Activity, Result2) -> Unit) {
        // Gives the handler the context before the base class stores the completion.
        inAppPurchaseManager.setShowListener(context)
        super.setShowListener(completion)
    }

    override fun showAction(
        activity: Activity,
        action: GestureType,
        completion: (Result2) -> Unit
    ) {
        // A Success result must carry a token and a quantity, because a null in either throws
        // before completion runs.
        inAppPurchaseManager.launchPurchaseFlow(activity, action, monetizationConfig) { result ->
            logger.debug("onOnlineMonetizationClick - result = $result")
            when (result) {
                is Result2.Success -> {
                    val product = TormeraPurchasedProduct(
                        gameId = context.gameId(),
                        productId = result.monetizationId,
                        paymentServicePurchaseToken = result.monetizationToken!!,
                        currencyQuantity = result.monetizationQuantity!!
                    )
                }

                else -> {
                    // Do nothing
                }
            }
            // Runs for every result, whether or not it is a Success.
            completion(result)
        }
    }

    override fun onShowFinished() {
        // Delegates only to the handler and never calls the base implementation.
        inAppPurchaseManager.onShowFinished()
    }
}
