package io.tormera.sdk.internal.storage.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import io.tormera.sdk.AdFlowSource
import io.tormera.sdk.AdPlacement
import io.tormera.sdk.Advertising
import io.tormera.sdk.AdvertisingConverter
import io.tormera.sdk.GsonProvider
import io.tormera.sdk.SegmentControlState

/**
 * Room table of rewards. id is the primary key, so it must be unique per row. The clickSource
 * property is stored in the "installClickSource" column. adFlowSource and advertising use their
 * own field converters.
 */
@Entity
data class StorableReward(
    @PrimaryKey @ColumnInfo(name = "id") val id: String,
    @ColumnInfo(name = "adType") val adType: String,
    @ColumnInfo(name = "claimed") val claimed: Boolean,
    @ColumnInfo(name = "timestamp") val timestamp: Long,
    @field:TypeConverters(GsonProvider::class) @ColumnInfo(name = "adFlowSource") val adFlowSource: AdFlowSource,
    @ColumnInfo(name = "segmentControlState") val segmentControlState: SegmentControlState?,
    @ColumnInfo(name = "installClickSource") val clickSource: AdPlacement?,
    @ColumnInfo(name = "wasInstallOpportunityTracked") val wasInstallOpportunityTracked: Boolean,
    @ColumnInfo(name = "wasInstallClickTracked") val wasInstallClickTracked: Boolean,
    @field:TypeConverters(AdvertisingConverter::class) @ColumnInfo(name = "advertising") val advertising: Advertising
)
