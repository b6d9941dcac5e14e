package io.tormera.sdk

import androidx.room.ColumnInfo
import androidx.room.Embedded

/**
 * The embedded prefixes keep the skip and prompt columns from colliding.
 */
internal data class StorableAdConfig(
    @ColumnInfo(name = "cpi") val cpi: Double,
    @Embedded(prefix = "skip") val skip: StorableAdSkip?,
    @Embedded(prefix = "prompt") val prompt: StorableAdPrompt?,
    @ColumnInfo(name = "audioMuted") val audioMuted: Boolean
)
