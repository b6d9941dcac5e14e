/*
 * Gson-mapped ad configuration that pairs a cpi value with an optional nested config of skip,
 * prompt and audio settings.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class AdConfigDTO(
    @SerializedName("cpi") val cpi: Double,
    @SerializedName("config") val config: ConfigDTO?,
) {

    /**
     * Every field is nullable, so keys missing from the JSON are left null rather than given a
     * default.
     */
    data class ConfigDTO(
        @SerializedName("skip_enabled") var skipEnabled: Boolean?,
        @SerializedName("skip_countdown") var skipCountdown: Int?,
        @SerializedName("skip_delay") var skipDelay: Int?,
        @SerializedName("prompt_playback") var promptPlayback: Boolean?,
        @SerializedName("prompt_dismiss") var promptDismiss: Boolean?,
        @SerializedName("audio_muted") var audioMuted: Boolean?,
    )
}
