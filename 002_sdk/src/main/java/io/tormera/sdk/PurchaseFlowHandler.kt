/*
 * Handles a store ad's show by opening the store through the monetization handler, and reports an
 * online opportunity when showing ends.
 */
package io.tormera.sdk

import android.app.Activity

internal class PurchaseFlowHandler(
    private val appStoreManager: MonetizationHandler,
    context: BannerAdHandler,
    logger: Logger
) : AdViewController(context, logger) {

    override fun showAction(
        activity: Activity,
        action: GestureType,
        completion: (PermissionResult) -> Unit
    ) {
        // The completion argument is not forwarded; EmptyCompletion receives the result instead.
        appStoreManager.trackClickAndOpen(activity, action, clickSource, EmptyCompletion)
    }

    override fun onShowFinished() = appStoreManager.trackOnlineOpportunity()

    /**
     * A store ad can always open its store listing.
     */
    override fun isReady(): Boolean = true
}
