/*
 * Holds one list of strings per ad event, read and written by Gson. On read, each field is
 * accepted under its full name or its one-letter alternate; on write, only the full name is used.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class AdvertisingTracker(
    @SerializedName(value = "impression", alternate = ["a"])
    val impression: MutableList<String>,
    @SerializedName(value = "rewardClick", alternate = ["b"])
    val rewardClick: MutableList<String>,
    @SerializedName(value = "rewardImpression", alternate = ["c"])
    val rewardImpression: MutableList<String>,
    @SerializedName(value = "skip", alternate = ["d"])
    val skip: MutableList<String>,
    @SerializedName(value = "adReward", alternate = ["e"])
    val adReward: MutableList<String>,
    @SerializedName(value = "videoStart", alternate = ["f"])
    val videoStart: MutableList<String>,
    @SerializedName(value = "video1stQuartile", alternate = ["g"])
    val video1stQuartile: MutableList<String>,
    @SerializedName(value = "videoMidpoint", alternate = ["h"])
    val videoMidpoint: MutableList<String>,
    @SerializedName(value = "video3rdQuartile", alternate = ["i"])
    val video3rdQuartile: MutableList<String>,
    @SerializedName(value = "videoEnd", alternate = ["j"])
    val videoEnd: MutableList<String>,
) {
    /**
     * The empty companion object gives extension functions a receiver, so they can be called as
     * AdvertisingTracker.name.
     */
    companion object
}
