/*
 * Gson model of a product shown in an overlay. It has a display price string, a numeric amount, a
 * currency and a list of pricing phases.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class OverlayProduct(
    @SerializedName("id") val id: String,
    @SerializedName("type") val type: ProductType,
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String?,
    @SerializedName("product_name") val productName: String?,
    @SerializedName("product_description") val productDescription: String?,
    @SerializedName("price") val price: String,
    @SerializedName("price_amount") val priceAmount: Double,
    @SerializedName("currency") val currency: String,
    @SerializedName("phases") val phases: List<Phase>
) {
    /**
     * One pricing step. Period and cycles are nullable, so a phase may carry only a price.
     */
    data class Phase(
        @SerializedName("price") val price: String,
        @SerializedName("price_amount") val priceAmount: Double,
        @SerializedName("period") val period: String?,
        @SerializedName("cycles") val cycles: Int?
    )

    /**
     * SerializedName on each constant maps the lowercase JSON strings to these values.
     */
    enum class ProductType {
        @SerializedName("consumable") CONSUMABLE,
        @SerializedName("non_consumable") NON_CONSUMABLE,
        @SerializedName("renewable") RENEWABLE,
        @SerializedName("non_renewable") NON_RENEWABLE
    }
}
