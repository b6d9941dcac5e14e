/*
 * Wraps Compose content in a MaterialTheme built from the SDK palette and typography and, outside
 * layout preview, styles the host window's system bars. It finds the window from an enclosing
 * dialog, or else by unwrapping the view's context down to an Activity. It then uses a SideEffect
 * to set the status-bar color and icon appearance and to hide the system bars.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Palette mapped from AppColors; the background is fixed to black, which the SideEffect below also
 * uses as the status-bar color.
 */
private val lightColors = lightColors(
    primary = AppColors.colorWarning,
    primaryVariant = AppColors.colorSuccess,
    secondary = AppColors.colorSurface,
    secondaryVariant = AppColors.colorTextSecondary,
    background = Color.Black,
    surface = AppColors.colorBackground,
    onPrimary = Color.Black,
    onSecondary = AppColors.colorTextPrimary,
    onBackground = AppColors.colorTextPrimary,
    onSurface = AppColors.colorTextPrimary
)


@Composable
internal fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    applySystemBars: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorsScheme = if (darkTheme) lightColors else lightColors
    val view = LocalView.current
    // A dialog window is used first; otherwise ContextWrappers are unwrapped until an Activity is
    // found, and any other kind of context ends the search with a null window.
    val window = (view.parent as? DialogWindowProvider)?.window ?: run {
        var context = view.context
        while (true) {
            val c = context
            when {
                c is Activity -> break
                c is ContextWrapper -> context = c.baseContext
                else -> return@run null
            }
        }
        (context as Activity).window
    }
    // The window is left alone in edit mode or when no window was found, so previews and
    // non-Activity hosts still render the theme.
    if (!view.isInEditMode && applySystemBars && window != null) {
        SideEffect {
            window.statusBarColor = colorsScheme.background.toArgb()
            val windowInsetsController = WindowCompat.getInsetsController(window, view)
            windowInsetsController?.isAppearanceLightStatusBars = darkTheme
            val compatWindowInsetsController = WindowInsetsControllerCompat(window,window.decorView)
            // Hides both the status and navigation bars; a swipe shows them only temporarily.
            compatWindowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
            compatWindowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }
    MaterialTheme(
        colors = colorsScheme,
        typography = AppTypography.typography,
        content = content,
    )
}
