/*
 * Holds a target app's store id, store name and optional icon URL, which Gson reads from either
 * the full or the single-letter keys.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

public data class TargetApp(
    @SerializedName("storeId", alternate = ["a"])
    val storeId: String,
    @SerializedName("storeName", alternate = ["b"])
    val storeName: String,
    @SerializedName("iconUrl", alternate = ["c"])
    val iconUrl: String?
) {
    companion object
}
