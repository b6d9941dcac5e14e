/*
 * Hands a product id to the manager's cache via addId.
 */
package io.tormera.sdk

internal suspend fun InAppPurchaseManager.submitProduct(productId: String) {
    cache.addId(productId)
}
