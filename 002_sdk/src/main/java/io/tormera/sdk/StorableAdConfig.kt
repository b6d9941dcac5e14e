/*
 * Room-storable ad settings, in which the skip and prompt objects are embedded with column names
 * prefixed "skip" and "prompt".
 */
package io.tormera.sdk

import androidx.room.ColumnInfo
import androidx.room.Embedded

internal data class StorableAdConfig(
    @ColumnInfo(name = "cpi") @JvmField val cpi: Double,
    @Embedded(prefix = "skip") @JvmField val skip: StorableAdSkip?,
    @Embedded(prefix = "prompt") @JvmField val prompt: StorableAdPrompt?,
    @ColumnInfo(name = "audioMuted") @JvmField val audioMuted: Boolean
)
