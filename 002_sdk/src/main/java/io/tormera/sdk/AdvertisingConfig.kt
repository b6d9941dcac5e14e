/*
 * Gson model of ad settings: a cpi value, optional skip and prompt settings, and whether audio
 * starts muted. Each field accepts either its full JSON name or a one-letter alternate, so both
 * payload forms fill the same class.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class AdvertisingConfig(
    @SerializedName(value = "cpi", alternate = ["a"]) val cpi: Double,
    @SerializedName(value = "skip", alternate = ["b"]) val skip: Skip?,
    @SerializedName(value = "prompt", alternate = ["c"]) val prompt: Prompt?,
    @SerializedName(value = "audioMuted", alternate = ["d"]) val audioMuted: Boolean,
) {

    data class Skip(
        @SerializedName(value = "countdown", alternate = ["a"]) val countdown: Int,
        @SerializedName(value = "delay", alternate = ["b"]) val delay: Int
    ) {
        /**
         * Empty companion, so members can be declared on it as extensions.
         */
        companion object
    }

    data class Prompt(
        @SerializedName(value = "playback", alternate = ["a"]) val playback: Boolean,
        @SerializedName(value = "dismiss", alternate = ["b"]) val dismiss: Boolean
    ) {
        companion object
    }

    companion object
}
