/*
 * Holds one auction result, a CPI bid, a CPM bid and a platform, readable by Gson under either key
 * per field.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class AdvertisingAuction(
    @SerializedName(value = "bidCpi", alternate = ["a"]) val bidCpi: Double,
    @SerializedName(value = "bidCpm", alternate = ["b"]) val bidCpm: Int,
    @SerializedName(value = "platform", alternate = ["c"]) val platform: String,
) {
    companion object
}
