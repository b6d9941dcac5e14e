/*
 * Holds an id that Gson reads from either an "id" or an "a" key.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class CookieId(@SerializedName(value = "id", alternate = ["a"]) val id: String)
