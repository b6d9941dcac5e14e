/*
 * Gson model for event-name lists grouped as high, medium, low and ignore; any group absent from
 * the JSON stays null.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal data class EventsPriorityDTO(
    @SerializedName("high") val high: List<String>?,
    @SerializedName("medium") val medium: List<String>?,
    @SerializedName("low") val low: List<String>?,
    @SerializedName("ignore") val ignore: List<String>?
)
