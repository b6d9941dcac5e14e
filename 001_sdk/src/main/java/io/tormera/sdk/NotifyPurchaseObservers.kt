/*
 * Passes the purchased products to every registered purchase observer, in iteration order.
 */
package io.tormera.sdk

class NotifyPurchaseObservers(private val products: List<TormeraPurchasedProduct>) {
    suspend fun run() {
        TormeraAds.purchaseObservers.forEach { it.onUserPurchasedProducts(products) }
    }
}
