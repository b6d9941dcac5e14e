package io.tormera.sdk

import androidx.compose.material.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Provides custom Typography settings.
 */
object AppTypography {
    @JvmField
    val typography: Typography

    init {
        // All three styles use the platform default font family.
        // 14sp normal weight, 0.1sp letter spacing and 24sp line height; the other slots are left
        // unset.
        val body2 = TextStyle(
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.Default,
            letterSpacing = 0.1.sp,
            lineHeight = 24.sp,
        )

        // body1 and button use the same values: 16sp bold, zero letter spacing and 24sp line
        // height.
        val body1 = TextStyle(
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Default,
            letterSpacing = 0.sp,
            lineHeight = 24.sp,
        )

        val button = TextStyle(
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Default,
            letterSpacing = 0.sp,
            lineHeight = 24.sp,
        )

        // Only the second, third and tenth arguments (h1, h2, body1) carry styles; every other
        // style keeps its Material default.
        typography = Typography(
            h1 = body1,
            h2 = button,
            body1 = body2,
        )
    }
}
