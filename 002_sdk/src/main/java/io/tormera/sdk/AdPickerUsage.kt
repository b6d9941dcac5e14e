package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * Represents an ad usage data structure used in the ad picker.
 */
data class AdPickerUsage(
    /**
     * Contains data about selected ads.
     */
    @SerializedName(value = "selected", alternate = ["a"]) val selected: MutableSet<String> = mutableSetOf()
)
