package io.tormera.sdk

import android.app.Activity
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MonetizationActionHandler2(
    private val logger: Logger,
    repository: AdRepository,
    private val purchaseManager: InAppPurchaseManager,
    ioDispatcher: CoroutineDispatcher
) : OnlineStoreClickHandler(logger, repository, ioDispatcher) {

    override suspend fun processOnlineClick(
        reward: Reward,
        activity: Activity,
        onResult: (Result2) -> Unit
    ) {

        logger.d("onMonetizationAction - reward = ${reward.rewardId}")

        // processOnlineClick returns before the purchase finishes. The outcome arrives only through
        // onResult.
        CoroutineScope(ioDispatcher).launch {

            val productInfo = RewardedAdView(reward.advertising).toProductInfo(activity)

            // Forwards analytics meta to the ad controller with this reward's settings. On this
            // path connectivity is always OFFLINE and the click source is null.
            val adShowOptionsProvider: (AnalyticEventMeta) -> Unit = {
                repository.analytics
                    .trackDetailedEvent(
                        it,
                        reward.adType,
                        reward.advertising,
                        reward.id,
                        reward.adFlowSource,
                        reward.segmentControlState,
                        NetworkStatus.OFFLINE
                    )
            }

            // The purchase runs on the billing manager's dispatcher, not this handler's.
            val resultAlt = withContext(purchaseManager.ioDispatcher) {
                InAppPurchaseFlow(
                    purchaseManager,
                    productInfo,
                    adShowOptionsProvider,
                    null,
                    activity
                ).run()
            }

            resultAlt.toString()

            // Called from the ioDispatcher coroutine, not the main thread. Callers touching views
            // must switch threads.
            onResult(resultAlt)

        }
    }
}
