package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * The page box of a web view event's target element, as the bridge script reports it (a DOMRect).
 */
internal data class BoundingBox(
    @SerializedName("x") val x: Double?,
    @SerializedName("y") val y: Double?,
    @SerializedName("width") val width: Double?,
    @SerializedName("height") val height: Double?,
)
