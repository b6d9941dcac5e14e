/*
 * Acts as a layout callback that turns a composable's placement into a root-relative rectangle and
 * reports the cutout-adjusted padding that the fullscreen manager derives from it.
 */
package io.tormera.sdk

import android.content.Context
import android.graphics.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

class LayoutBoundsListener(
    private val onBoundsChanged: (Rect) -> Unit,
    private val fullscreenUIManager: FullscreenUiManager,
    private val context: Context,
    private val bounds: Rect
) :
    (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // Left and top are the position in root truncated to whole pixels, and the size is added
        // for the far edges: at (10.7, 20) with size 100x50 this gives Rect(10, 20, 110, 70).
        val guestureBounds = Rect(
            coordinates.positionInRoot().x.toInt(),
            coordinates.positionInRoot().y.toInt(),
            coordinates.positionInRoot().x.toInt() + coordinates.size.width,
            coordinates.positionInRoot().y.toInt() + coordinates.size.height
        )
        onBoundsChanged(
            fullscreenUIManager.computeCutoutPadding(context, bounds, guestureBounds)
        )
    }
}
