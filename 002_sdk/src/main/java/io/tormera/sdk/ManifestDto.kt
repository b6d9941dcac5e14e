/*
 * Models the top-level manifest Gson parses from JSON: meta data, a config split into ad, cache
 * and tracker settings, the list of ads, and a token. Both classes are data classes, so equals,
 * hashCode and copy come from their constructor fields, while toString is written out by hand.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * ads is nullable, so callers must handle a manifest with no ads list as well as one with an empty
 * list.
 */
internal data class ManifestDto(
  @SerializedName("meta") val meta: MetaDto,
  @SerializedName("config") val config: ConfigDto,
  @SerializedName("ads") val ads: List<AdDto>?,
  @SerializedName("token") val token: String,
) {
    // @formatter:off
    override fun toString(): String =
      StringBuilder()
        .append("ManifestDTO(meta=").append(meta)
        .append(", config=").append(config)
        .append(", ads=").append(ads)
        .append(", token=").append(token)
        .append(')')
        .toString()
    // @formatter:on

    internal data class ConfigDto(
      @SerializedName("ads") var ads: ConfigTypesDto<AdConfigDTO.ConfigDTO>,
      @SerializedName("cache") var cache: ConfigTypesDto<CacheConfigDto>,
      @SerializedName("tracker") var tracker: TrackerConfig? = null
    ) {
        // @formatter:off
        override fun toString(): String =
          StringBuilder()
            .append("ConfigDTO(ads=").append(ads)
            .append(", cache=").append(cache)
            .append(", tracker=").append(tracker)
            .append(')')
            .toString()
        // @formatter:on
    }
}
