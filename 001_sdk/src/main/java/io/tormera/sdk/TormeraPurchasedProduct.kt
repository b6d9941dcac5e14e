/*
 * Immutable record of one purchased product, in which only the first four fields have no defaults.
 */
package io.tormera.sdk

import androidx.annotation.Keep

@Keep
data class TormeraPurchasedProduct @JvmOverloads constructor(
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
    val signature: String? = null,
    val gameProductId: String? = null,
    val externalId: String? = null
)
