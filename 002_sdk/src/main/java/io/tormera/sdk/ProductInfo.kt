/*
 * Holds a product's name, optional description and offers, with id and type passed to
 * TypedIdentifier; Gson maps the name, description and offers keys onto its fields.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * Product details.
 *
 * @property name name
 * @property description description
 * @property offers offers
 */
internal class ProductInfo(
    id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("description")
    val description: String?,
    @SerializedName("offers")
    val offers: List<InAppPurchaseOfferDetails>,
    type: ProductType
) : TypedIdentifier(id, type) {

    /**
     * Builds JSON-like text by hand with no escaping; a null description prints as null inside
     * quotes, and offers uses the list's own toString.
     */
    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("{\"id\":\"").append(id).append("\",")
        builder.append("\"type\":\"").append(type).append("\",")
        builder.append("\"name\":\"").append(name).append("\",")
        builder.append("\"description\":\"").append(description).append("\",")
        builder.append(offers)
        builder.append('}')
        return builder.toString()
    }
}
