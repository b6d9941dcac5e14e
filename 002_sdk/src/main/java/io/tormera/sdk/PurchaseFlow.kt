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
        activity: Activity, action: MonetizationAction, completion: (PermissionResult) -> Unit
    ) {
        // Passes the action along with adContext from the base controller.
        appStoreManager.performAction(activity, action, adContext) {}
    }

    override fun dismissAppStore() = appStoreManager.dismiss()

    override fun isAppStoreActive(): Boolean = appStoreManager.isActive

}
