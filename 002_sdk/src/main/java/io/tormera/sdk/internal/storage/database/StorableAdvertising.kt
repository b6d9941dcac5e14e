package io.tormera.sdk.internal.storage.database

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import io.tormera.sdk.StorableAdAsset
import io.tormera.sdk.StorableAdAuction
import io.tormera.sdk.StorableAdConfig
import io.tormera.sdk.StorableAdSource
import io.tormera.sdk.StorableAdTracker
import io.tormera.sdk.StorableInAppPurchase
import io.tormera.sdk.StorableTargetApp

/**
 * Embedded prefixes are prepended directly, so a field x in source becomes column sourcex.
 * Changing a prefix renames columns. An embedded object reads back as null when all its columns
 * are null.
 */
@Entity
internal data class StorableAdvertising(
    @ColumnInfo(name = "id") @PrimaryKey val id: String,
    @ColumnInfo(name = "type") val type: String,
    @ColumnInfo(name = "contentType") val contentType: String,
    @ColumnInfo(name = "duration") val duration: Int,
    @Embedded(prefix = "source") val source: StorableAdSource?,
    @Embedded(prefix = "tracker") val tracker: StorableAdTracker?,
    @Embedded(prefix = "config") val config: StorableAdConfig?,
    @Embedded(prefix = "auction") val auction: StorableAdAuction?,
    @Embedded(prefix = "targetApp") val targetApp: StorableTargetApp?,
    @Embedded(prefix = "inAppPurchase") val inAppPurchase: StorableInAppPurchase?,
    @Embedded(prefix = "asset") val asset: StorableAdAsset?,
    @ColumnInfo(name = "campaignId") val campaignId: String?,
    @ColumnInfo(name = "isOutdated") val isOutdated: Boolean,
    @ColumnInfo(name = "shouldSurface") val shouldSurface: Boolean,
)
