package io.tormera.sdk

/**
 * Adds ([add] = true) or removes ([add] = false) the owned game product [gameProductId]
 * with its [externalId] in the given cache.
 */
internal data class OwnedGameProductOp(
    val add: Boolean,
    val gameProductId: String,
    val externalId: String?,
) {
    /**
     * The cache must be a PurchaseStore. Any other ItemsHolder throws ClassCastException.
     */
    fun applyTo(cache: ItemsHolder) {
        if (add) (cache as PurchaseStore).addPurchase(gameProductId, externalId)
        else (cache as PurchaseStore).removePurchase(gameProductId, externalId)
    }
}
