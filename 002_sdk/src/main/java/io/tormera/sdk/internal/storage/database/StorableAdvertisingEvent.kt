/*
 * Room entity for one recorded ad event, stored flat, with the event payload kept as a String.
 */
package io.tormera.sdk.internal.storage.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * adId refers to an ad only by value; no foreign key is declared, so Room does not check that the
 * ad exists.
 */
@Entity
internal data class StorableAdvertisingEvent(
    @ColumnInfo(name = "id") @PrimaryKey @JvmField val id: String,
    @ColumnInfo(name = "adId") @JvmField val adId: String,
    @ColumnInfo(name = "timestamp") @JvmField val timestamp: Long,
    @ColumnInfo(name = "eventType") @JvmField val eventType: String,
    @ColumnInfo(name = "tracker") @JvmField val tracker: String,
    @ColumnInfo(name = "payload") @JvmField val payload: String,
    @ColumnInfo(name = "sessionId") @JvmField val sessionId: String,
    @ColumnInfo(name = "cookieId") @JvmField val cookieId: String,
)
