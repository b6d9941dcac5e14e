/*
 * Pairs an ad id with its product type for Gson, and renders both as a one-line JSON object.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal open class AdReference(
    @SerializedName("id") val id: String,
    @SerializedName("type") val type: ProductType2
) {
    override fun toString(): String = """
        {"id":"$id","type":"$type"}
    """.trimIndent()
}
