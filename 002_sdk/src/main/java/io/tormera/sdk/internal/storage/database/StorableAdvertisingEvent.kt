package io.tormera.sdk.internal.storage.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room entity keyed by id. adId is a plain column with no declared foreign key, so nothing
 * cascades.
 */
@Entity
internal data class StorableAdvertisingEvent(
    @ColumnInfo(name = "id") @PrimaryKey val id: String,
    @ColumnInfo(name = "adId") val adId: String,
    @ColumnInfo(name = "timestamp") val timestamp: Long,
    @ColumnInfo(name = "eventType") val eventType: String,
    @ColumnInfo(name = "tracker") val tracker: String,
    @ColumnInfo(name = "payload") val payload: String,
    @ColumnInfo(name = "sessionId") val sessionId: String,
    @ColumnInfo(name = "cookieId") val cookieId: String,
)
