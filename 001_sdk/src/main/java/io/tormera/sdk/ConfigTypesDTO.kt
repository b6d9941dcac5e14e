/*
 * Gson wrapper that holds a config value under the "global" key.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal data class ConfigTypesDTO<T>(
    @SerializedName("global")
    val global: T?,
)
