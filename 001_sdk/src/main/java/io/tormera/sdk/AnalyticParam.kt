package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * The last mediation load of one ad unit, as the mediation cache keeps it and the manifest request
 * sends it in `mediation_revenue`.
 */
data class AnalyticParam(
    @SerializedName("ad_type") val adType: String,
    @SerializedName("identifier") val identifier: String,
    @SerializedName("revenue") val revenue: Double,
    @SerializedName("currency_code") val currencyCode: String?,
    @SerializedName("cached_at_elapsed_ms") val cachedAtElapsedMs: Long,
) {
    /**
     * The value the offer comparators order by: the revenue.
     */
    fun sortValue(): Double = revenue
}
