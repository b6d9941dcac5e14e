/*
 * Carries auction bid values and a platform string that Gson maps from snake_case JSON keys.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so a key missing from the JSON leaves its field null.
 */
internal data class AuctionDTO(
    @SerializedName("bid_cpi")
    var bidCpi: Double? = null,

    @SerializedName("bid_cpm")
    var bidCpm: Int? = null,

    @SerializedName("platform")
    var platform: String? = null

)
