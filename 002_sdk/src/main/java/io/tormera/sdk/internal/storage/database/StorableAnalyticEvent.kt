/*
 * Room entity for one stored analytic event, keyed by id and carrying its session and cookie
 * identifiers and a priority.
 */
package io.tormera.sdk.internal.storage.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import io.tormera.sdk.EventPriority

/**
 * priority is an EventPriority rather than a plain column type, so Room stores it through its enum
 * or converter handling.
 */
@Entity
internal data class StorableAnalyticEvent(
    @ColumnInfo(name = "id") @PrimaryKey @JvmField val id: String,
    @ColumnInfo(name = "name") @JvmField val name: String,
    @ColumnInfo(name = "timestamp") @JvmField val timestamp: Long,
    @ColumnInfo(name = "sessionId") @JvmField val sessionId: String,
    @ColumnInfo(name = "cookieId") @JvmField val cookieId: String,
    @ColumnInfo(name = "payload") @JvmField val payload: String,
    @ColumnInfo(name = "priority") @JvmField val priority: EventPriority,
)
