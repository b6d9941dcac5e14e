/*
 * Adapts a MonetizationActionHandler to the AdViewController banner contract. Readiness, show
 * tracking and the click action each delegate to that handler.
 */
package io.tormera.sdk

import android.app.Activity

internal class OnlineMonetizationHandler(
    val inAppPurchaseManager: MonetizationActionHandler,
    context: BannerAdHandler,
    logger: Logger,
) : AdViewController(context, logger) {

    /**
     * The purchase option counts as shown once the banner show ends.
     */
    override fun onShowFinished() {
        inAppPurchaseManager.trackOnlineOpportunity()
    }

    override fun isReady(): Boolean {
        // Read from the handler on each call, so readiness follows the handler's current state.
        return inAppPurchaseManager.isReady
    }

    override fun showAction(activity: Activity, action: GestureType, completion: (PermissionResult) -> Unit) {
        // clickSource comes from the base controller. The result is logged and passed on to
        // completion unchanged.
        inAppPurchaseManager.trackClickAndOpen(activity, action, clickSource) {
            logger.i { "onOnlineMonetizationClick - result = $it" }
            completion(it)
        }
    }
}
