/*
 * Holds an auction's bid values and platform as read by Gson; every field is nullable.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class AuctionDTO(
    @SerializedName("bid_cpi") val bidCpi: Double?,
    @SerializedName("bid_cpm") val bidCpm: Int?,
    @SerializedName("platform") val platform: String?,
)
