/*
 * Holds one auction's CPI bid, CPM bid and platform name.
 */
package io.tormera.sdk

internal data class AdvertisingAuction(
    val bidCpi: Double,
    val bidCpm: Int,
    val platform: String
) {
    companion object
}
