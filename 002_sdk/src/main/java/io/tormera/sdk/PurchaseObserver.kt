/*
 * Callback that hands implementers the list of products a user purchased.
 */
package io.tormera.sdk

interface PurchaseObserver {
    fun onUserPurchasedProducts(
        products: List<TormeraPurchasedProduct>,
    )
}
