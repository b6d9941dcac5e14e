/*
 * Adds loaded in-app product details to a list of Advertising items, running on the given
 * dispatcher. process collects each ad's inAppPurchase with duplicate productIds removed, records
 * their types in the cache, then hands them to the loader. Each returned entry is matched back to
 * ads by product id, and ads with no match come back unchanged.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

internal class InAppProductSource(
    private val inAppPurchaseProductLoader: ListTransformer2,
    private val cache: ProductCache,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) : DataLoader {

    override suspend fun process(ads: List<Advertising>): List<Advertising> =
        withContext(dispatcher) {
            val products = ads
                .mapNotNull { it.inAppPurchase }
                .distinctBy { it.productId }
            // With nothing to load, the input list is returned as is and neither the cache nor the
            // loader is touched.
            if (products.isEmpty()) {
                logger.log(MyLevel.Debug, "loadIap - files not needed")
                return@withContext ads
            }

            logger.log(MyLevel.Debug, "load - loading = ${products.map { it.productId }}")
            val loaded = fetchAndMergeProducts(products)
            ads.map { ad ->
                val type = ad.inAppPurchase?.type
                val details = loaded.find { it.id == ad.inAppPurchase?.productId }
                if (details != null) {
                    ad.withProductPurchase(type!!, details)
                } else {
                    ad
                }
            }.also { logger.log(MyLevel.Debug, "loadIap - return in-app product rewards") }
        }

    private suspend fun fetchAndMergeProducts(
        products: List<PurchaseProduct>,
    ): List<TypedIdentifier> {
        // The cache write comes before the loader call, so the types are stored even if loading
        // then throws.
        cache.storeItems(products.associate { it.productId to it.type })
        return inAppPurchaseProductLoader.transform(products.map { TypedIdentifier(it.productId, it.type.toBillingType()) })!!
    }
}
