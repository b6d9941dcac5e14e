package io.tormera.sdk

import androidx.room.ColumnInfo

/**
 * The Kotlin property med is stored in the column "mid". Renaming the property keeps the column,
 * and renaming the column does not.
 */
data class StorableAdSource(
    @ColumnInfo(name = "high")
    val high: String,
    @ColumnInfo(name = "mid")
    val med: String,
    @ColumnInfo(name = "low")
    val low: String,
)
