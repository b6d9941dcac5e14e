package io.tormera.sdk

import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material.ripple.RippleTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Ripples draw nothing: the color is unspecified and every alpha is zero.
 */
@Suppress("DEPRECATION_ERROR")
object TransparentRippleTheme : RippleTheme {
    @JvmField
    val instance: TransparentRippleTheme = this

    @Composable
    override fun defaultColor(): Color = Color.Unspecified

    @Composable
    override fun rippleAlpha(): RippleAlpha = RippleAlpha(0.0f, 0.0f, 0.0f, 0.0f)
}
