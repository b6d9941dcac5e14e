/*
 * Room column mapping for an auction's CPI bid, CPM bid and platform.
 */
package io.tormera.sdk

import androidx.room.ColumnInfo

data class StorableAdAuction(
    @ColumnInfo(name = "bidCpi") val bidCpi: Double,
    @ColumnInfo(name = "bidCpm") val bidCpm: Int,
    @ColumnInfo(name = "platform") val platform: String
)
