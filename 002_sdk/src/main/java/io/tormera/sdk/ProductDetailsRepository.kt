/*
 * Resolves billing product details for typed product IDs by combining a purchase cache, an
 * in-memory per-type map of details and queries to the billing client. loadProductDetails answers
 * from cached purchased products and passes the rest to queryDetails, which reuses stored details
 * and queries the client only for IDs it has not stored yet, then merges new results back through
 * storeProductDetails. updateProductDetails re-queries every known and not-yet-fetched ID and
 * replaces the in-memory map. The mutex is held only to read or swap detailsByType, never across a
 * client call, so concurrent calls may fetch the same IDs.
 */
package io.tormera.sdk

import com.android.billingclient.api.ProductDetails
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ProductDetailsRepository(
    private val purchaseCache: ProductCache,
    private val client: BillingManager2,
    private val logger: Logger
) {
    private val mutex = Mutex()
    /**
     * Starts with empty sets for both types; updateProductDetails later replaces it with only the
     * types present in the cache's merged ID maps.
     */
    private var detailsByType: Map<ProductType, Set<ProductDetails>> =
        mapOf(ProductType.CONSUMABLE to emptySet(), ProductType.AUTO_RENEWABLE to emptySet())

    /**
     * When the details were last refreshed; -1 until the first refresh.
     */
    var lastUpdateTime = -1L

    /**
     * The result is not in input order: cached hits come first, then queried ones, so for A
     * cached, B not and C cached it returns A, C, then B's details. Products the client does not
     * return are left out.
     */
    suspend fun loadProductDetails(products: List<TypedIdentifier>): List<ProductInfo> {
        logger.log("loadProductDetails(${products.joinToString { "${it.type}[${it.id}]" }})")
        val cachedProducts = purchaseCache.get().cachedPurchasedProducts

        val cached = ArrayList<ProductInfo>()
        val nonCached = ArrayList<TypedIdentifier>()
        products.forEach { product ->
            val cachedProduct = cachedProducts[product.type]?.get(product.id)
            if (cachedProduct == null) {
                nonCached.add(product)
            } else {
                cached.add(cachedProduct)
            }
        }

        // When every product is a cached purchase, no client query is made.
        if (nonCached.isEmpty()) {
            return cached
        } else {
            logger.log("loadProductDetails - nonCached = ${nonCached.joinToString { "${it.type}[${it.id}]" }}")
        }

        val details = queryDetails(nonCached).map { it.toProductInfo() }

        logger.log("loadProductDetails - nonCached result = ${details.joinToString { "${it.name}[${it.description}]" }}")

        return cached + details
    }

    /**
     * Without a type, each call may query the client: CONSUMABLE first, and AUTO_RENEWABLE only if
     * that found nothing.
     */
    suspend fun getProductDetails(productId: String, productType: ProductType?): ProductDetails? {
        if (productType != null) {
            return fetchProductDetails(TypedIdentifier(productId, productType))
        } else {
            return fetchProductDetails(TypedIdentifier(productId, ProductType.CONSUMABLE)) ?: fetchProductDetails(TypedIdentifier(productId, ProductType.AUTO_RENEWABLE))
        }
    }

    private suspend fun fetchProductDetails(product: TypedIdentifier): ProductDetails? {
        val details = queryDetails(listOf(product))
        return details.firstOrNull()
    }

    /**
     * Works per distinct requested type: stored matches are reused and the rest go to
     * refreshProductsOfType. Within each type, stored details precede fetched ones. IDs that are
     * unknown or whose query fails are simply absent from the result.
     */
    suspend fun queryDetails(products: List<TypedIdentifier>): List<ProductDetails> {
        logger.log("--> queryDetails(${products.joinToString { "${it.type}[${it.id}]" }})")

        val timer = ElapsedTimer().apply { startTimeMillis = System.currentTimeMillis() }

        // Copies the map under the lock so the loop below can suspend on client calls without
        // holding the mutex.
        val storedProducts = mutex.withLock {
            detailsByType.toMap()
        }

        val result = ArrayList<ProductDetails>()

        // Holds a set for every enum value, which is why the non-null assertions below cannot
        // fail.
        val newProductsByType = ProductType.values().associateWith { mutableSetOf<ProductDetails>() }

        var triggerProductsUpdate = false

        products
            .map { it.type }
            .toSet()
            .forEach { type ->
                logger.log("getProductDetails - loop $type")

                val typeDetailsTimer = ElapsedTimer().apply { startTimeMillis = System.currentTimeMillis() }

                val typeProducts = products.filter { product ->
                    product.type == type
                }

                val storedProductsForType = storedProducts.getOrElse(type) { emptySet() }

                // Stored details are copied in too, so storeProductDetails also passes them to the
                // cache again alongside the new ones.
                newProductsByType[type]!!.addAll(storedProductsForType)

                val newProductsForType = ArrayList<TypedIdentifier>()
                val storedDetails = ArrayList<ProductDetails>()

                // Split the requested products into already stored ones and ones still to fetch
                typeProducts.forEach { product ->
                    val storedDetail = storedProductsForType.firstOrNull { product.id == it.productId }
                    if (storedDetail != null) {
                        storedDetails.add(storedDetail)
                    } else {
                        newProductsForType.add(product)
                    }
                }

                var newDetails: List<ProductDetails> = emptyList()

                if (newProductsForType.isNotEmpty()) {
                    logger.log("getProductDetails -> fetching products ${newProductsForType.joinToString { it.id }}")

                    // A null here covers both an exception and a recoverable billing result;
                    // either way nothing is added for these IDs.
                    val queryResult = refreshProductsOfType(type, newProductsForType)

                    queryResult?.let { fetched ->
                        val missingIds = newProductsForType
                            .filter { typed -> !fetched.any { typed.id == it.productId } }
                            .map { it.id }

                        missingIds.forEach {
                            logger.log("getProductDetails - unknown product = $it")
                        }

                        if (fetched.isNotEmpty()) {
                            val details = fetched
                            logger.log("getProductDetails - fetched - took ${typeDetailsTimer.elapsedMillis()}ms - details = ${details.joinToString { it.productId }}")

                            // Set only when something new arrived, so requests answered fully from
                            // memory write nothing.
                            triggerProductsUpdate = true
                            newProductsByType[type]!!.addAll(details)

                            newDetails = details
                        }
                    }
                } else {
                    logger.log("getProductDetails - all products stored")
                }

                result.addAll(storedDetails)
                result.addAll(newDetails)
            }

        logger.log("queryDetails - took ${timer.elapsedMillis()}ms - results = ${result.size}")

        if (triggerProductsUpdate) {
            storeProductDetails(newProductsByType)
        }

        logger.log("<-- queryDetails - took ${timer.elapsedMillis()}ms")

        return result
    }

    /**
     * Returns null on failure or a recoverable result after recording the IDs under the type via
     * addIdsToKey. A non-recoverable result returns its items, which may be empty.
     */
    suspend fun refreshProductsOfType(type: ProductType, products: List<TypedIdentifier>): List<ProductDetails>? {
        val result = fetchProductDetailsPerType(
            products
        )

        if (result == null || result.billingResult.isRecoverable) {
            val productIds = products.map { it.id }

            purchaseCache.addIdsToKey(type, productIds)

            return null
        }

        return result.items
    }

    /**
     * Exceptions become null. Results, including recoverable ones, are passed to storeResults
     * before returning.
     */
    private suspend fun fetchProductDetailsPerType(
        products: List<TypedIdentifier>
    ): IapQueryResult<ProductDetails>? {
        try {
            logger.log("fetchProductDetailsPerType - products = ${products.size}")

            val result = client.queryProductDetails(products)

            purchaseCache.storeResults(products, result)

            return result
        } catch (e: Exception) {
            logger.log("fetchProductDetailsPerType - failed")
            return null
        }
    }

    suspend fun updateProductDetails() {
        logger.log("--> updateProductDetails")

        val timer = ElapsedTimer().apply { startTimeMillis = System.currentTimeMillis() }

        try {
            val storedProducts = mutex.withLock {
                detailsByType.toMap()
            }

            val purchasedProductTypes = purchaseCache.get().knownPurchaseProducts
            val nonFetchedProductTypes = purchaseCache.get().nonFetchedPurchaseProducts

            // Per type, the union of IDs from known purchases and from IDs not fetched yet.
            val mergedTypedProductIds = mergeProductMaps(purchasedProductTypes, nonFetchedProductTypes)

            val result = mergedTypedProductIds.mapValues { (type, productIds) ->
                if (productIds.isEmpty()) {
                    emptySet()
                } else {
                    val typedProducts = productIds.map { TypedIdentifier(it, type) }

                    logger.log("updateProductDetails - updating = $typedProducts")

                    val queryResult = fetchProductDetailsPerType(typedProducts)

                    // The type's key is cleared only when the query completed with a
                    // non-recoverable result.
                    if (queryResult != null && !queryResult.billingResult.isRecoverable) {
                        purchaseCache.clearKey(type)
                    }

                    val result = queryResult?.items

                    // A failed or empty query keeps the previously stored details for this type
                    // instead of wiping them.
                    if (result.isNullOrEmpty()) {
                        // Nothing fetched: keep the stored details for this type
                        storedProducts[type] ?: emptySet()
                    } else {
                        mutex.withLock {
                            purchaseCache.mergeIdMap(mapOf(type to result.map { item -> item.productId }))
                        }

                        result.toSet()
                    }
                }
            }

            // Replaces the whole map, so any type missing from the merged ID maps is dropped.
            // Because this swap is the last step, an exception earlier leaves detailsByType
            // unchanged.
            mutex.withLock {
                detailsByType = result
                purchaseCache.storeProductDetails(result.values.flatten())
            }
        } catch (e: Exception) {
            logger.log("updateProductDetails - failed")
        } finally {
            logger.log("updateProductDetails - done - wallTime = ${timer.elapsedMillis()}")
        }
    }

    /**
     * Unlike updateProductDetails, this merges by union and never removes stored details; only the
     * IDs in the given map are merged into the cache's ID map.
     */
    suspend fun storeProductDetails(updated: Map<ProductType, Set<ProductDetails>>) {
        for ((type, products) in updated) {
            logger.log("storeProductDetails - $type = ${products.joinToString { it.productId }}")
        }

        mutex.withLock {
            val merged = mergeProductMaps(detailsByType.toMap(), updated)

            detailsByType = merged

            for ((type, products) in merged) {
                logger.log("storeProductDetails - merged $type = ${products.joinToString { it.productId }}")
            }

            val products = updated.values.flatten()

            purchaseCache.storeProductDetails(products)
            purchaseCache.mergeIdMap(updated.mapValues { it.value.map { product -> product.productId } })
        }
    }

    /**
     * Unions the sets per key over the keys of both maps; for first {CONSUMABLE: {a}} and second
     * {CONSUMABLE: {b}, AUTO_RENEWABLE: {c}} the result is {CONSUMABLE: {a, b}, AUTO_RENEWABLE:
     * {c}}.
     */
    private fun <T> mergeProductMaps(first: Map<ProductType, Set<T>>, second: Map<ProductType, Set<T>>): Map<ProductType, Set<T>> {
        return first.keys.plus(second.keys).associateWith {
            val firstItems = first[it] ?: emptySet()
            val secondItems = second[it] ?: emptySet()

            firstItems + secondItems
        }
    }
}
