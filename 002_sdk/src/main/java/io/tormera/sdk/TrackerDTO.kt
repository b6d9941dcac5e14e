package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * Advertising tracker results.
 */
internal data class TrackerDTO(
    /**
     * URLs used for tracking impressions.
     */
    @SerializedName("impression")
    val impression: ArrayList<String>?,

    /**
     * URLs used for reporting reward clicks.
     */
    @SerializedName("reward_click")
    val rewardClick: ArrayList<String>?,

    /**
     * URLs used for tracking reward impressions.
     */
    @SerializedName("reward_impression")
    val rewardImpression: ArrayList<String>?,

    /**
     * URLs triggered when a reward ad is skipped.
     */
    @SerializedName("skip")
    val skip: ArrayList<String>?,

    /**
     * URLs triggered upon granting a reward.
     */
    @SerializedName("ad_reward")
    val adReward: ArrayList<String>?,

    /**
     * Triggered on video advertising start event.
     */
    @SerializedName("video_start")
    val videoStart: ArrayList<String>?,

    /**
     * Triggered on video advertising 1st quartile event.
     */
    @SerializedName("video_1st_quartile")
    val video1stQuartile: ArrayList<String>?,

    /**
     * Triggered on video advertising midpoint event.
     */
    @SerializedName("video_midpoint")
    val videoMidpoint: ArrayList<String>?,

    /**
     * Triggered on video advertising 3rd quartile event.
     */
    @SerializedName("video_3rd_quartile")
    val video3rdQuartile: ArrayList<String>?,

    /**
     * Triggered on video advertising finish event.
     */
    @SerializedName("video_end")
    val videoEnd: ArrayList<String>?,
)
