/*
 * Extends the ad event tracker so that advertising a product passes only its identifier to the
 * in-app purchase manager.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The purchase-flow guard and the click-URL resolver are public and default to new instances, and
 * the guard shares this logger.
 */
internal class ProductAdvertiser(
    private val logger: Log2,
    private val repository: CompositeStore,
    private val ad: Ad,
    private val purchaseManager: InAppPurchaseManager,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    val webShopLauncher: PurchaseFlowGuard = PurchaseFlowGuard(logger),
    val webShopUrlBuilder: ClickUrlTemplateResolver = ClickUrlTemplateResolver(),
) : AdEventTracker(logger, repository, ad) {

    fun onProductAdvertised(product: Product) {
        purchaseManager.onProductAdvertised(product.identifier)
    }
}
