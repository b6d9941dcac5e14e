/*
 * Defines the Room entity that keeps one reward row per id, with its ad type, claim flag,
 * timestamp, install-tracking flags and the ad it came from. The flow source and the advertising
 * object are stored through Gson-based type converters declared on those fields.
 */
package io.tormera.sdk.internal.storage.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import io.tormera.sdk.AdFlowSource
import io.tormera.sdk.ClickSource
import io.tormera.sdk.Advertising
import io.tormera.sdk.GsonProvider2
import io.tormera.sdk.GsonProvider
import io.tormera.sdk.SegmentControlState

/**
 * Rows are keyed by id, so a second row with the same id conflicts on the primary key. The Kotlin
 * field clickSource is stored under the column name installClickSource.
 */
@Entity
data class StorableReward(
    @PrimaryKey @ColumnInfo(name = "id") @JvmField val id: String,
    @ColumnInfo(name = "adType") @JvmField val adType: String,
    @ColumnInfo(name = "claimed") @JvmField val claimed: Boolean,
    @ColumnInfo(name = "timestamp") @JvmField val timestamp: Long,
    @field:TypeConverters(GsonProvider::class) @ColumnInfo(name = "adFlowSource") @JvmField val adFlowSource: AdFlowSource,
    @ColumnInfo(name = "segmentControlState") @JvmField val segmentControlState: SegmentControlState?,
    @ColumnInfo(name = "installClickSource") @JvmField val clickSource: ClickSource?,
    @ColumnInfo(name = "wasInstallOpportunityTracked") @JvmField val wasInstallOpportunityTracked: Boolean,
    @ColumnInfo(name = "wasInstallClickTracked") @JvmField val wasInstallClickTracked: Boolean,
    @field:TypeConverters(GsonProvider2::class) @ColumnInfo(name = "advertising") @JvmField val advertising: Advertising
)
