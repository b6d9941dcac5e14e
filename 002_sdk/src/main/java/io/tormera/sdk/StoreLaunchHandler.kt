package io.tormera.sdk

import android.app.Activity

class StoreLaunchHandler(
    private val appStoreManager: MonetizationHandler,
    context: RewardedShowHandler,
    logger: Logger
) : BaseAdController2(context, logger) {

    override fun showAction(
        activity: Activity,
        action: MonetizationAction,
        completion: (PermissionResult) -> Unit
    ) {
        // The store is opened with an empty callback.
        appStoreManager.openStore(activity, action, adContext) {}
    }

    override fun onShowFinished() {
        appStoreManager.close()
    }

    /**
     * Readiness comes straight from the store manager.
     */
    override val isReady: Boolean
        get() = appStoreManager.isReady
}
