/*
 * Holds the event ids that Gson reads from the high, medium, low and ignore keys. Any of the four
 * lists may be null.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class EventsPriority(
    @SerializedName("high") val highPriorityIds: List<String>?,
    @SerializedName("medium") val mediumPriorityIds: List<String>?,
    @SerializedName("low") val lowPriorityIds: List<String>?,
    @SerializedName("ignore") val ignoredIds: List<String>?
) {
    override fun toString(): String =
        "EventsPriorityDTO(high=$highPriorityIds, medium=$mediumPriorityIds, low=$lowPriorityIds, ignore=$ignoredIds)"
}
