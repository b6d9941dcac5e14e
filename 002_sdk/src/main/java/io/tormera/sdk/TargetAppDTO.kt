/*
 * Gson maps the store_id, icon and store_name JSON fields onto this target app description; only
 * storeId is declared non-null.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class TargetAppDTO(
    @SerializedName("store_id")
    val storeId: String,
    @SerializedName("icon")
    val iconUrl: String?,
    @SerializedName("store_name")
    val storeName: String?,
)
