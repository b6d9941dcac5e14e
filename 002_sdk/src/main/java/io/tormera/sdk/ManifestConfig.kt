/*
 * Gson model of a manifest and its expiry date, accepting keys a and b as alternates; adsApplied
 * is nullable.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName
import java.util.Date

internal data class ManifestConfig(
    @SerializedName(value = "expire_at", alternate = ["a"])
    val expireAt: Date,
    @SerializedName(value = "manifest", alternate = ["b"])
    val manifest: Manifest,
    @SerializedName(value = "ads_applied")
    val adsApplied: Boolean?
)
