/*
 * Room entity holding one stored ad, keyed by its id. Each nested Storable object is flattened
 * into the same table, and its fields become columns named with the given prefix. Because of the
 * prefixes, the two StorableAdAsset fields, asset and htmlOverlay, do not clash.
 */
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
 * The nested parts are nullable, and Room reads an embedded field as null when all of its columns
 * are null. The two html overlay fields default to null, so callers can leave them out.
 */
@Entity
internal data class StorableAdvertising(
    @ColumnInfo(name = "id") @PrimaryKey @JvmField val id: String,
    @ColumnInfo(name = "type") @JvmField val type: String,
    @ColumnInfo(name = "contentType") @JvmField val contentType: String,
    @ColumnInfo(name = "duration") @JvmField val duration: Int,
    @Embedded(prefix = "source") @JvmField val source: StorableAdSource?,
    @Embedded(prefix = "tracker") @JvmField val tracker: StorableAdTracker?,
    @Embedded(prefix = "config") @JvmField val config: StorableAdConfig?,
    @Embedded(prefix = "auction") @JvmField val auction: StorableAdAuction?,
    @Embedded(prefix = "targetApp") @JvmField val targetApp: StorableTargetApp?,
    @Embedded(prefix = "inAppPurchase") @JvmField val inAppPurchase: StorableInAppPurchase?,
    @Embedded(prefix = "asset") @JvmField val asset: StorableAdAsset?,
    @ColumnInfo(name = "campaignId") @JvmField val campaignId: String?,
    @ColumnInfo(name = "isOutdated") @JvmField val isOutdated: Boolean,
    @ColumnInfo(name = "shouldSurface") @JvmField val shouldSurface: Boolean,
    @ColumnInfo(name = "htmlOverlayUrl") @JvmField val htmlOverlayUrl: String? = null,
    @Embedded(prefix = "htmlOverlay") @JvmField val htmlOverlay: StorableAdAsset? = null,
)
