/*
 * Gson maps the product_id, pg_product_type or product_type, and icon JSON fields; the icon may be
 * null.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal data class InAppPurchaseDTO(
    @SerializedName("product_id") val productId: String,
    @SerializedName(value = "pg_product_type", alternate = ["product_type"])
    val productType: String,
    @SerializedName("icon") val iconUrl: String?
)
