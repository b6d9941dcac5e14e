package io.tormera.sdk

import androidx.room.ColumnInfo

/**
 * Stored high, mid and low ad source values.
 */
internal data class StorableAdSource(
    @ColumnInfo(name = "high")
    val high: String,

    @ColumnInfo(name = "mid")
    val med: String,

    @ColumnInfo(name = "low")
    val low: String,
)
