package io.tormera.sdk

import android.app.Activity
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MonetizationActionHandler2(
    private val logger: Logger,
    private val repository: AdSessionProvider,
    private val purchaseManager: BillingManager,
    private val ioDispatcher: CoroutineDispatcher
) : OnlineStoreClickHandler(logger, repository, ioDispatcher) {

    override suspend fun performClick(
        reward: Reward,
        activity: Activity,
        onResult: (Result2) -> Unit
    ) {

        logger.d("onMonetizationAction - reward = ${reward.rewardId}")

        // performClick returns before the purchase finishes. The outcome arrives only through
        // onResult.
        CoroutineScope(ioDispatcher).launch {

            val productInfo = toProductInfo(
                ad = RewardedAdView(
                    advertising = reward.advertising
                ),
                activity = activity
            )

            // Forwards analytics meta to the ad controller with this reward's settings. On this
            // path connectivity is always OFFLINE and bill is null.
            val adShowOptionsProvider: (AnalyticEventMeta) -> Unit = {
                repository.getAdShowController()
                    .showAdWithOptions(
                        meta = it,
                        adType = reward.adType,
                        advertisingSettings = reward.advertising,
                        rewardId = reward.rewardId,
                        adFlowSource = reward.adFlowSource,
                        segmentControlState = reward.segmentControlState,
                        connectivityState = ConnectivityState.OFFLINE,
                        bill = null
                    )
            }

            // The purchase runs on the billing manager's dispatcher, not this handler's.
            val resultAlt = withContext(purchaseManager.ioDispatcher) {
                MakeInAppPurchase(
                    purchaseManager = purchaseManager,
                    productInfo = productInfo,
                    showAdOptions = adShowOptionsProvider,
                    activity = activity
                ).invoke()
            }

            resultAlt.toString()

            // Called from the ioDispatcher coroutine, not the main thread. Callers touching views
            // must switch threads.
            onResult(resultAlt)

        }
    }
}
