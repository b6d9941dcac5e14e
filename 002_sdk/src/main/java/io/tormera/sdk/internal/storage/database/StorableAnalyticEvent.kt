package io.tormera.sdk.internal.storage.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import io.tormera.sdk.EventPriority

/**
 * Each row is keyed by id. priority is stored through Room's enum handling, so changing
 * EventPriority constants can affect stored rows.
 */
@Entity
internal data class StorableAnalyticEvent(
    @ColumnInfo(name = "id") @PrimaryKey val id: String,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "timestamp") val timestamp: Long,
    @ColumnInfo(name = "sessionId") val sessionId: String,
    @ColumnInfo(name = "cookieId") val cookieId: String,
    @ColumnInfo(name = "payload") val payload: String,
    @ColumnInfo(name = "priority") val priority: EventPriority,
)
