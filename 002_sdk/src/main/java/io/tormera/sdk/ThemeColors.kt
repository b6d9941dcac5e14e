package io.tormera.sdk

import androidx.compose.ui.graphics.Color

/**
 * Opaque colours built from 0–255 red, green and blue components.
 */
internal object ThemeColors {
    val accentGreen = Color(0x01, 0x87, 0x5F)
    val accentYellow = Color(0xFF, 0xD1, 0x79)

    val surfaceDark = Color(0x1C, 0x1C, 0x1E)
    val surfaceMid = Color(0x2C, 0x2C, 0x2E)

    val textTertiary = Color(0x4F, 0x4F, 0x4F)
    val textPrimary = Color(0xF2, 0xF2, 0xF2)
    val textSecondary = Color(0xBD, 0xBD, 0xBD)
}

/** The SDK screens' colour set under the name the theme uses. */
internal typealias ColorPalette = ThemeColors
