/*
 * Gson-mapped manifest payload with ad metadata, per-type ad and cache config, optional tracker
 * settings, an optional ad list and a token.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal data class ManifestDTO(
    @SerializedName("meta") val meta: AdConfig,
    @SerializedName("config") val config: ConfigDTO,
    @SerializedName("ads") val ads: List<AdDto>?,
    @SerializedName("token") val token: String
) {
    data class ConfigDTO(
        @SerializedName("ads") val ads: ConfigTypesDTO<AdConfigDTO.ConfigDTO>,
        @SerializedName("cache") val cache: ConfigTypesDTO<CacheConfigDTO>,
        @SerializedName("tracker") val tracker: TrackerConfig?
    )
}
