/*
 * Wraps a mutable map of user attributes, which Gson serializes under user_attributes.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal data class UserContext(
    @SerializedName("user_attributes")
    val userAttributes: MutableMap<String, Any?> = mutableMapOf()
)
