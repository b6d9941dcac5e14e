/*
 * Three Room columns; the Kotlin property med maps to the column mid.
 */
package io.tormera.sdk

import androidx.room.ColumnInfo

data class StorableAdSource(
    @ColumnInfo(name = "high")
    @JvmField val high: String,
    @ColumnInfo(name = "mid")
    @JvmField val med: String,
    @ColumnInfo(name = "low")
    @JvmField val low: String,
)
