/*
 * Install tracking flags, last manifest sync timestamp and server time sync, mapped by Gson to the
 * given snake_case keys; the flags default to false and the rest to null.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal data class GeneralStorageData(

    @SerializedName("is_install_info_tracked")
    var isInstallInfoTracked: Boolean = false,

    @SerializedName("is_install_referrer_tracked")
    var isInstallReferrerTracked: Boolean = false,

    @SerializedName("timestamp_since_last_successful_manifest_data_sync")
    var timestampSinceLastSuccessfulManifestDataSync: Long? = null,

    @SerializedName("server_time_sync")
    var serverTimeSync: TimeSync? = null,
)
