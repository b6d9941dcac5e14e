package io.tormera.sdk

import android.app.Activity
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MonetizationActionHandler(
  private val logger: Logger,
  private val repository: AdSessionProvider,
  private val ad: AdInstance2,
  private val purchaseManager: BillingManager,
  private val ioDispatcher: CoroutineDispatcher
) : OnlineAppStoreTracker(logger, repository, ad) {

  fun onProductAdvertised(product: ViewRenderer) {
    val productId = product.productId
    purchaseManager.logger.d("onProductAdvertised - productId = $productId")
    // Fire-and-forget: this returns before submission runs, and no reference to the scope is kept,
    // so it cannot be cancelled from here.
    CoroutineScope(purchaseManager.ioDispatcher).launch {
      io.tormera.sdk.StringSubmitCoroutine(productId)
    }
  }

  override fun openStore(
    reward: Reward,
    activity: Activity,
    completion: ((Result2) -> Unit)
  ) {
    logger.d("onMonetizationAction - reward = ${reward.rewardId}")

    CoroutineScope(ioDispatcher).launch {
      // The product lookup and purchase both run off the caller's thread, inside this coroutine.
      val rewardedAdView = RewardedAdView(reward.advertising)
      val productInfo = rewardedAdView.toProductInfo(activity)
      val result: Result2 = withContext(purchaseManager.ioDispatcher) {
        io.tormera.sdk.MakeInAppPurchase(
          productInfo = productInfo,
          addInAppPurchaseLog = { event ->
            repository.eventTracker().track(event, ad, null)
          },
          activity = activity
        )
      }
      // completion is called on the coroutine, not the caller's thread, so callers that touch UI
      // must switch threads themselves.
      logger.d("onMonetizationAction - reward = ${reward.rewardId} - Result == ${result}")
      completion(result)
    }
  }
}
