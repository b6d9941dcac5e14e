/*
 * Answers a store-open request by showing a rewarded ad. The reward's id and advertising are
 * wrapped and handed to the activity action handler in a coroutine on the main dispatcher. The
 * handler's finish or error callback is then turned into a PermissionResult for the caller's
 * completion.
 */
package io.tormera.sdk

import android.app.Activity
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MonetizationHandler(
    logger: Logger,
    repository: AdRepository,
    ad: Ad,
    private val appStore: ActivityActionHandler,
    private val mainDispatcher: CoroutineDispatcher
) : OnlineAppStoreTracker(logger, repository, ad) {

    private val logger4 = logger

    override fun openStore(
        reward: Reward,
        activity: Activity,
        completion: (PermissionResult) -> Unit
    ) {
        "onMonetizationAction - reward = ${reward.id}".let { logger4.debug(it) }
        mainDispatcher.let { CoroutineScope(it) }.launch {
            appStore.showAd(
                RewardedAdWrapper(reward.id, reward.advertising),
                activity,
                object : ActionCallback {
                    override fun onFinished() {
                        completion(PermissionResult.Success())
                    }

                    override fun onError(error: String) {
                        // The error text becomes the first argument, and the second argument is
                        // always an empty string.
                        completion(PermissionResult.Error(error, ""))
                    }
                }
            )
        }
    }
}
