/*
 * Error report tied to an id and product type, with a code and an optional message. Gson names fix
 * the field keys, and toString builds a JSON-like text by hand.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal class ErrorEvent(
    id: String,
    type: ProductType,
    @SerializedName("errorCode")
    val errorCode: Int,
    @SerializedName("errorMessage")
    val errorMessage: String?
): TypedIdentifier(id, type) {

    /**
     * Every value is appended as text in quotes: id "x", code 3 and null message give errorCode
     * "3" and errorMessage "null".
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("{").append("\"id").append("\":\"").append(id).append("\",")
        sb.append("\"type").append("\":\"").append(type).append("\",")
        sb.append("\"errorCode").append("\":\"").append(errorCode).append("\",")
        sb.append("\"errorMessage").append("\":\"").append(errorMessage).append("\"}")
        return sb.toString()
    }
}
