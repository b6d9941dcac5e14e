/*
 * Gson model of an ad configuration response: a cost figure plus an optional nested config. The
 * config's fields are all nullable with null defaults, so any key missing from the JSON stays
 * null.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class AdConfigDTO(
    @SerializedName("cpi") val cpi: Double,
    @SerializedName("config") val config: ConfigDTO?
) {
    data class ConfigDTO(
        @SerializedName("skip_enabled") var skipEnabled: Boolean? = null,
        @SerializedName("skip_countdown") var skipCountdown: Int? = null,
        @SerializedName("skip_delay") var skipDelay: Int? = null,
        @SerializedName("prompt_playback") var promptPlayback: Boolean? = null,
        @SerializedName("prompt_dismiss") var promptDismiss: Boolean? = null,
        @SerializedName("audio_muted") var audioMuted: Boolean? = null,
    )
}
