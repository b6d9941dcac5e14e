/*
 * Supplies the SDK's Material theme: one palette built from ColorPalette on a black background,
 * and a composable wrapper that applies it with AppTypography. Before wrapping the content,
 * sdkTheme looks for a window to style, taking a dialog's window first and otherwise the activity
 * found by unwrapping the view's context. When styling is allowed, a SideEffect colors the status
 * bar from the palette background, picks the status bar icon contrast by luminance, and hides the
 * system bars until the user swipes.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.Window
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

object ThemeProvider {
    /**
     * The palette is built with lightColors, but its background is black, so text and surfaces sit
     * on a dark base.
     */
    val lightColors: Colors = lightColors(
        primary = ColorPalette.accentYellow,
        primaryVariant = ColorPalette.accentGreen,
        secondary = ColorPalette.surfaceMid,
        secondaryVariant = ColorPalette.textSecondary,
        background = Color.Black,
        surface = ColorPalette.surfaceDark,
        onPrimary = Color.Black,
        onSecondary = ColorPalette.textPrimary,
        onBackground = ColorPalette.textPrimary,
        onSurface = ColorPalette.textPrimary
    )

    @Composable
    fun sdkTheme(
        darkTheme: Boolean = isSystemInDarkTheme(),
        styleStatusBar: Boolean = true,
        content: @Composable () -> Unit
    ) {
        val colors = if (darkTheme) lightColors else lightColors
        val view = LocalView.current
        // Inside a Compose dialog the view's parent provides the dialog's own window; elsewhere
        // the cast fails and this is null.
        val dialogWindow: Window? = (LocalView.current.parent as? DialogWindowProvider)?.window

        val activityWindow: Window? = if (dialogWindow != null) {
            dialogWindow
        } else {
            // Unwrap the context until the hosting activity is found
            var context: Context = LocalView.current.context
            // Stops at the first Activity or at a context that is not a wrapper; in the latter
            // case the cast below yields null and nothing is styled.
            while (context is ContextWrapper) {
                if (context is Activity) break
                context = context.baseContext
            }
            (context as? Activity)?.window
        }

        // Skipped in editor previews, when the caller opts out, or when no window was found.
        if (!view.isInEditMode && styleStatusBar && activityWindow != null) {
            // SideEffect runs after every successful composition, so these window settings are
            // applied again on each recomposition.
            SideEffect {
                activityWindow.statusBarColor = colors.background.toArgb()

                val insetsController = WindowCompat.getInsetsController(activityWindow, view)
                // Black has luminance 0, which is not above 0.5, so this is set to false and the
                // status bar keeps light icons.
                insetsController?.isAppearanceLightStatusBars = colors.background.luminance() > 0.5f

                // Hide the system bars; they reappear temporarily on swipe
                val windowInsetsController =
                    WindowInsetsControllerCompat(activityWindow, activityWindow.decorView)
                windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
                windowInsetsController.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }

        // The palette and typography reach the content through MaterialTheme's composition locals.
        MaterialTheme(
            colors = colors,
            typography = AppTypography.typography,
            content = content
        )
    }
}
