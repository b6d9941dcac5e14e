/*
 * Gson-mapped billing configuration holding only a country code string.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class BillingConfig2(
    @SerializedName("countryCode") val countryCode: String
)
