/*
 * Holds an ad's three source strings, high, med and low, each also read from a one-letter
 * alternate.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class AdvertisingSource(
    @SerializedName(value = "high", alternate = ["a"])
    val high: String,
    @SerializedName(value = "med", alternate = ["b"])
    val med: String,
    @SerializedName(value = "low", alternate = ["c"])
    val low: String
) {
    companion object
}
