package io.tormera.sdk

import android.app.Activity
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MonetizationActionHandler(
  private val logger: Logger,
  private val repository: AdSessionProvider,
  private val ad: AdInstance2,
  private val purchaseManager: InAppPurchaseManager,
  private val ioDispatcher: CoroutineDispatcher
) : OnlineAppStoreTracker(logger, repository, ad) {

  /**
   * True when the ad's in-app product is loaded, so the purchase can be offered.
   */
  val isReady: Boolean
    get() = ad.advertising.inAppPurchase is PurchaseProduct.ProductWithOffers

  fun onProductAdvertised(product: ViewRenderer) {
    val productId = product.productId
    purchaseManager.logger.d("onProductAdvertised - productId = $productId")
    // Fire-and-forget: the manager stores the id in its own coroutine, which cannot be cancelled
    // from here.
    purchaseManager.onProductAdvertised(productId)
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
      // An ad's product has no game product ids, so none go with the purchase.
      val result: Result2 = withContext(purchaseManager.ioDispatcher) {
        InAppPurchaseFlow(
          purchaseManager,
          productInfo,
          { event ->
            repository.analytics.trackEventWithData(event, ad, null, null)
          },
          null,
          activity
        ).run()
      }
      // completion is called on the coroutine, not the caller's thread, so callers that touch UI
      // must switch threads themselves.
      logger.d("onMonetizationAction - reward = ${reward.rewardId} - Result == ${result}")
      completion(result)
    }
  }
}
