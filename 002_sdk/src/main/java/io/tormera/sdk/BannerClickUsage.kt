/*
 * Gson-serialized list of clicked offline banner IDs, starting empty and mutable.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class BannerClickUsage(
    @SerializedName("clicked_offline_banner_id_list")
    val clickedOfflineBannerIdList: MutableList<String> = mutableListOf()
)
