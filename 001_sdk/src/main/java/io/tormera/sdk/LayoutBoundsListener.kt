/*
 * Turns a Compose node's root-relative position and size into an android Rect, has the
 * FullscreenUiManager map it against the view rect with computeCutoutPadding, and hands the mapped
 * Rect to the onBoundsChanged callback on each invocation.
 */
package io.tormera.sdk

import android.content.Context
import android.graphics.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

internal class LayoutBoundsListener(
    private val onBoundsChanged: (Rect) -> Unit,
    private val rectMapper: FullscreenUiManager,
    private val context: Context,
    private val viewRect: Rect,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // Root position floats are truncated by toInt before the integer size is added, so x 10.7
        // with width 100 gives left 10 and right 110.
        val composeBounds = Rect(
            coordinates.positionInRoot().x.toInt(),
            coordinates.positionInRoot().y.toInt(),
            coordinates.positionInRoot().x.toInt() + coordinates.size.width,
            coordinates.positionInRoot().y.toInt() + coordinates.size.height,
        )

        val androidBounds = rectMapper.computeCutoutPadding(context, viewRect, composeBounds)

        onBoundsChanged(androidBounds)
    }
}
