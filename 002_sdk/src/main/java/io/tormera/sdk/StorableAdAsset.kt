/*
 * Room column mapping for an ad asset: a missing flag plus optional content and asset paths, all
 * absent by default.
 */
package io.tormera.sdk

import androidx.room.ColumnInfo

data class StorableAdAsset(
    @ColumnInfo(name = "isMissing")
    @JvmField val isMissing: Boolean = false,
    @ColumnInfo(name = "contentPath")
    @JvmField val contentPath: String? = null,
    @ColumnInfo(name = "assetPath")
    @JvmField val assetPath: String? = null,
)
