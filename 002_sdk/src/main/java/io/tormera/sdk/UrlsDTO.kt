/*
 * Holds three optional strings read from the JSON keys "high", "med" and "low", each defaulting to
 * null.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class UrlsDTO(
    @SerializedName("high")
    var high: String? = null,
    @SerializedName("med")
    var med: String? = null,
    @SerializedName("low")
    var low: String? = null
)
