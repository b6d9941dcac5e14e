/*
 * Gson-mapped billing result: an integer code and an optional message.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class LastProductFetchBillingResult(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String?,
)
