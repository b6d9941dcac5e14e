package io.tormera.sdk

import androidx.room.ColumnInfo

/**
 * Room projection whose column names match the properties; all columns are nullable, so missing
 * values map to null.
 */
internal data class StorableTargetApp(
    @ColumnInfo(name = "storeId") val storeId: String?,
    @ColumnInfo(name = "iconUrl") val iconUrl: String?,
    @ColumnInfo(name = "storeName") val storeName: String?,
)
