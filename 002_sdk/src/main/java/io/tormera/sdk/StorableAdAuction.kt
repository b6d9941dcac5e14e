package io.tormera.sdk

import androidx.room.ColumnInfo

/**
 * Column names equal the property names. Renaming a property keeps the stored column only while
 * the annotation stays.
 */
data class StorableAdAuction(
    @ColumnInfo(name = "bidCpi")
    val bidCpi: Double,
    @ColumnInfo(name = "bidCpm")
    val bidCpm: Int,
    @ColumnInfo(name = "platform")
    val platform: String
)
