/*
 * Holds a target app's store id, icon URL and store name as nullable Room columns, each named
 * after its property.
 */
package io.tormera.sdk

import androidx.room.ColumnInfo

internal data class StorableTargetApp(
    @ColumnInfo(name = "storeId") @JvmField val storeId: String?,
    @ColumnInfo(name = "iconUrl") @JvmField val iconUrl: String?,
    @ColumnInfo(name = "storeName") @JvmField val storeName: String?,
)
