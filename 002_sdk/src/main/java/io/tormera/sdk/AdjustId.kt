/*
 * Holds one id string that Gson reads from the JSON key "id".
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal data class AdjustId(
    @SerializedName("id")
    val id: String
)
