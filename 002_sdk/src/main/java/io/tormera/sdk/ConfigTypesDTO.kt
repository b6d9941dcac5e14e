/*
 * Gson wrapper reading one value of type T from key global.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal data class ConfigTypesDTO<T>(@SerializedName(value = "global") val global: T)
