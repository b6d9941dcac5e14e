/*
 * Models the kinds of purchasable product as a sealed hierarchy that shares productId, type and an
 * optional label. Priced kinds add a discount percent and a discount label. The three concrete
 * priced classes require a non-null percent when built, while the inherited field stays nullable.
 * ProductWithOffers carries a name, subtitle and offer list instead, and BasicProduct adds
 * nothing. A when expression over the three direct subclasses covers every case.
 */
package io.tormera.sdk

sealed class PurchaseProduct(
    val productId: String,
    val type: ProductType2,
    val label: String?,
) {
    /**
     * Open so the consumable, non-consumable and subscription kinds can extend it. When it is
     * built directly, discountPercent may be null.
     */
    open class PricedProduct(
        productId: String,
        type: ProductType2,
        label: String?,
        val discountPercent: Int?,
        val discountLabel: String?,
    ) : PurchaseProduct(
            productId,
            type,
            label,
        )

    class ConsumableProduct(
        productId: String,
        type: ProductType2,
        label: String?,
        discountPercent: Int,
        discountLabel: String?,
    ) : PricedProduct(
            productId,
            type,
            label,
            discountPercent,
            discountLabel,
        )

    class NonConsumableProduct(
        productId: String,
        type: ProductType2,
        label: String?,
        discountPercent: Int,
        discountLabel: String?,
    ) : PricedProduct(
            productId,
            type,
            label,
            discountPercent,
            discountLabel,
        )

    class SubscriptionProduct(
        productId: String,
        type: ProductType2,
        label: String?,
        discountPercent: Int,
        discountLabel: String?,
    ) : PricedProduct(
            productId,
            type,
            label,
            discountPercent,
            discountLabel,
        )

    class ProductWithOffers(
        productId: String,
        type: ProductType2,
        label: String?,
        val name: String,
        val subtitle: String?,
        val offers: List<InAppPurchaseOfferDetails>,
    ) : PurchaseProduct(productId, type, label)

    class BasicProduct(
        productId: String,
        type: ProductType2,
        label: String?,
    ) : PurchaseProduct(productId, type, label)

    companion object {
    }
}
