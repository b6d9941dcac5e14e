/*
 * Lays out the fullscreen ad screen inside a Box as a top bar, an overlay and a button, all
 * sharing the activity, view model and back-press handler.
 */
package io.tormera.sdk

import android.app.Activity
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

@Composable
internal fun BoxScope.FullscreenScreen(
    activity: Activity,
    viewModel: AdViewModel,
    fullscreenUIManager: BackPressHandler

) {
    FullscreenTopBar(
        activity,
        viewModel,
        fullscreenUIManager
    )

    FullscreenOverlay(
        activity,
        viewModel,
        fullscreenUIManager
    ) { isVideo ->
        viewModel.onShow(activity, isVideo)
    }

    // Tapping the button pauses the timers before it raises the overlay flag.
    FullscreenButton(fullscreenUIManager) {
        viewModel.pauseTimers()
        viewModel.isOverlayShown.value = true
    }
}
