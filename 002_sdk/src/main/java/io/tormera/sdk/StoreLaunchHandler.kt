package io.tormera.sdk

import android.app.Activity

internal class StoreLaunchHandler(
    private val appStoreManager: MonetizationHandler,
    context: RewardedShowHandler,
    logger: Logger
) : BaseAdController2(context, logger) {

    override fun showAction(
        activity: Activity,
        action: GestureType,
        completion: (PermissionResult) -> Unit
    ) {
        // The store is opened with an empty callback.
        appStoreManager.trackClickAndOpen(activity, action, clickSource) {}
    }

    override fun onShowFinished() {
        appStoreManager.trackOnlineOpportunity()
    }

    /**
     * A store ad can always open its store listing, so its end screen is always ready.
     */
    override fun isReady(): Boolean = true
}
