/*
 * Holds one purchase for Gson serialization with fixed JSON field names, and only state can change
 * afterwards.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class PurchaseRecord(
    @SerializedName("productId")
    val productId: String,
    @SerializedName("type")
    val type: ProductType2,
    @SerializedName("purchaseToken")
    val purchaseToken: String,
    @SerializedName("state")
    var state: ConfirmationStatus
)
