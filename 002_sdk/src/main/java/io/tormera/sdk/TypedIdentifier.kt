/*
 * Id-and-type pair that Gson serializes under "id" and "type", with toString giving a matching
 * JSON-like string.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal open class TypedIdentifier(
    @SerializedName("id")
    val id: String,
    @SerializedName("type") val type: ProductType
) {
    override fun toString(): String = "{" +
        "\"id\":\"$id\"," +
        "\"type\":\"$type\"" +
        "}"
}
