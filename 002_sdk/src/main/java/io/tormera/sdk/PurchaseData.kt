/*
 * Holds one purchase record: token, product id, time, status and quantity, plus optional price
 * fields in string, micros, currency and amount forms.
 */
package io.tormera.sdk

data class PurchaseData(
    val purchaseToken: String,
    val productId: String,
    val purchaseTime: Long,
    val purchaseStatus: Int,
    val quantity: Int,
    val price: String?,
    val priceAmountMicros: Long?,
    val priceCurrencyCode: String?,
    val formattedPrice: Double?,
    val productType: ProductType,
)
