/*
 * Holds an auction's CPI bid, CPM bid and platform as Room columns named after each property.
 */
package io.tormera.sdk

import androidx.room.ColumnInfo

data class StorableAdAuction(
    @ColumnInfo(name = "bidCpi")
    @JvmField val bidCpi: Double,
    @ColumnInfo(name = "bidCpm")
    @JvmField val bidCpm: Int,
    @ColumnInfo(name = "platform")
    @JvmField val platform: String
)
