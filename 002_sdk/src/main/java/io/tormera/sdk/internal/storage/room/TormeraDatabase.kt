/*
 * Declares the Room database that holds the SDK's stored advertising, advertising events, analytic
 * events and rewards, and hands out one DAO per table. Room generates the implementation.
 */
package io.tormera.sdk.internal.storage.room

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import io.tormera.sdk.AdvertisingDao
import io.tormera.sdk.AdvertisingEventDao
import io.tormera.sdk.AnalyticEventDao
import io.tormera.sdk.RewardDao
import io.tormera.sdk.StringArrayConverter
import io.tormera.sdk.internal.storage.database.StorableAdvertising
import io.tormera.sdk.internal.storage.database.StorableAdvertisingEvent
import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent
import io.tormera.sdk.internal.storage.database.StorableReward

/**
 * Schema version 10 with no exported schema file. Room rejects a changed entity list or column set
 * unless this number is raised and the database builder handles the upgrade.
 */
@Database(
    entities = [
        StorableAdvertising::class,
        StorableAdvertisingEvent::class,
        StorableAnalyticEvent::class,
        StorableReward::class
    ],
    version = 10,
    exportSchema = false
)
/**
 * Registered at database level, so the string array converter applies to every entity and DAO
 * here.
 */
@TypeConverters(StringArrayConverter::class)
internal abstract class TormeraDatabase : RoomDatabase() {
    abstract fun analyticEventDao(): AnalyticEventDao
    abstract fun advertisingDao(): AdvertisingDao
    abstract fun advertisingEventDao(): AdvertisingEventDao
    abstract fun rewardDao(): RewardDao
}
