/*
 * Holds one id that Gson maps to the JSON key "id".
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class AppsFlyerId(
  @SerializedName("id")
  val id: String
)
