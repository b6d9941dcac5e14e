package io.tormera.sdk

/**
 * This only records the id in productCache and sends nothing.
 */
suspend fun BillingManager.submitProduct(productId: String) {
    productCache.addId(productId)
}
