/*
 * Holds a manifest read by Gson together with its expiry time and an optional adsApplied flag, and
 * gives it value equality over all three fields.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * On reading, Gson accepts expire_at or a for expireAt and manifest or b for manifest, and it
 * writes the primary names. adsApplied has no alternate name and may be null.
 */
internal class ManifestConfig(
    @SerializedName(value = "expire_at", alternate = ["a"]) private val expireAt: Date,
    @SerializedName(value = "manifest", alternate = ["b"]) val manifest: ManifestDTO,
    @SerializedName("ads_applied") val adsApplied: Boolean?
) {
    override fun toString(): String {
        return "ManifestConfig(expireAt=$expireAt, manifest=$manifest, adsApplied=$adsApplied)"
    }

    override fun hashCode(): Int {
        var result = expireAt.hashCode()
        result = result * 31 + manifest.hashCode()
        return result * 31 + (adsApplied?.hashCode() ?: 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ManifestConfig) return false
        if (expireAt != other.expireAt) return false
        if (manifest != other.manifest) return false
        if (adsApplied != other.adsApplied) return false
        return true
    }
}
