/*
 * Saves a value as Gson JSON under the StorageKey's key string.
 */
package io.tormera.sdk

import android.content.SharedPreferences
import androidx.core.content.edit

internal fun SharedPreferences.putJson(key: StorageKey, value: Any?) = edit { putString(key.key, GsonProvider.GSON.toJson(value)) }
