/*
 * Holds one purchased product. Only id, orderId, purchaseToken and quantity must be passed. status
 * defaults to UNKNOWN and every other field defaults to null.
 */
package io.tormera.sdk

import androidx.annotation.Keep

@Keep
data class TormeraPurchasedProduct(
    val id: String,
    val orderId: String?,
    val purchaseToken: String,
    val quantity: Int,
    val purchaseTime: Long? = null,
    val status: TormeraPurchaseStatus = TormeraPurchaseStatus.UNKNOWN,
    val type: TormeraProductType? = null,
    val price: Double? = null,
    val currencyCode: String? = null,
    val billingCountryCode: String? = null,
    val isAcknowledged: Boolean? = null,
    val signature: String? = null
)
