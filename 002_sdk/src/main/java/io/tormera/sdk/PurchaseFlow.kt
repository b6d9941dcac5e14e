package io.tormera.sdk

import android.app.Activity

/**
 * App-store display, dismissal and active state all go through the monetization handler.
 */
internal class PurchaseFlow(
    private val appStoreManager: MonetizationHandler,
    context: RewardedShowHandler,
    logger: Logger
) : BaseAdController(
    context, logger
) {

    override fun showAction(
        activity: Activity, action: GestureType, completion: (PermissionResult) -> Unit
    ) {
        // Passes the action along with the click source from the base controller.
        appStoreManager.trackClickAndOpen(activity, action, clickSource) {}
    }

    override fun onShowFinished() = appStoreManager.trackOnlineOpportunity()

    /**
     * A store ad can always open its store listing.
     */
    override fun isReady(): Boolean = true

}
