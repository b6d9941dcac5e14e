/*
 * Fixed RGB palette for Compose UI: success and warning status colors, plus dark background,
 * surface and text shades.
 */
package io.tormera.sdk

import androidx.compose.ui.graphics.Color

object AppColors {

    val colorSuccess = Color(1, 135, 95)
    val colorWarning = Color(255, 209, 121)

    val colorBackground = Color(28, 28, 30)
    val colorSurface = Color(44, 44, 46)
    val colorTextSecondary = Color(79, 79, 79)
    val colorTextPrimary = Color(189, 189, 189)
    val colorTextPrimary1 = Color(242, 242, 242)
}
