package io.tormera.sdk

import android.app.Activity

class OnlineMonetizationHandler(
    val inAppPurchaseManager: MonetizationActionHandler,
    context: BannerAdHandler,
    logger: Logger,
) : AdViewController(context, logger) {

    /**
     * The purchase manager gets this context before any monetization action is shown.
     */
    override fun verifyState() {
        inAppPurchaseManager.attachContext(context)
    }

    /**
     * The result is logged, then passed on unchanged.
     */
    override fun showAction(activity: Activity, action: MonetizationAction, completion: (PermissionResult) -> Unit) {
        inAppPurchaseManager.onMonetizationClick(activity, action, showListener) {
            logger.i { "onOnlineMonetizationClick - result = $it" }
            completion(it)
        }
    }
}
