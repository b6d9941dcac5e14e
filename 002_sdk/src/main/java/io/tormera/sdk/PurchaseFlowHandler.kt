package io.tormera.sdk

import android.app.Activity

internal class PurchaseFlowHandler(
    private val appStoreManager: MonetizationHandler,
    context: BannerAdHandler,
    logger: Logger
) : AdViewController(context, logger) {

    override fun showAction(
        activity: Activity,
        action: MonetizationAction,
        completion: (PermissionResult) -> Unit
    ) {
        // The given completion is not passed on; EmptyCompletion receives the result instead.
        appStoreManager.performAction(activity, action, actionContext, EmptyCompletion)
    }
}
