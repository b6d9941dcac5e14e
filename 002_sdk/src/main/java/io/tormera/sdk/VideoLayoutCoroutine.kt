/*
 * Fits a SurfaceView to the player's video while keeping the video's aspect ratio. The wider
 * proportion decides whether the view keeps its full width or its full height. Sizes are read on
 * the calling dispatcher, and the new layout params are assigned on the owner's main dispatcher.
 */
package io.tormera.sdk

import android.view.SurfaceView
import kotlinx.coroutines.withContext

/** A suspending wrapper for the video resize computation. */
private class VideoLayoutCoroutine internal constructor(
    private val owner: MediaPlayerWrapper,
    private val view: SurfaceView
) {
    /** Computes and applies the surface view's new size, preserving the video's aspect ratio. */
    suspend fun applyLayout() {
        // Once the owner is released or has no player, the layout is left unchanged.
        if (owner.released) return
        val player = owner.mediaPlayer ?: return

        val videoWidth = player.videoWidth
        val videoHeight = player.videoHeight
        val aspectRatio = videoWidth.toFloat() / videoHeight

        val screenWidth = view.width
        val screenHeight = view.height
        val screenAspectRatio = screenWidth.toFloat() / screenHeight

        val layoutParams = view.layoutParams
        // For example, a 1920x1080 video (ratio about 1.78) in a 1080x1920 view (about 0.56) is
        // wider, so it gets width 1080 and height 1080/1.78, which is 607.
        if (aspectRatio > screenAspectRatio) {
            layoutParams.let {
                it.height = (screenWidth / aspectRatio).toInt()
                it.width = screenWidth
            }
        } else {
            layoutParams.let {
                it.width = (screenHeight * aspectRatio).toInt()
                it.height = screenHeight
            }
        }

        // Assigning the params back to the view, on the main thread, makes the new size apply;
        // changing the object alone does not.
        withContext(owner.mainDispatcher) { view.layoutParams = layoutParams }
    }
}
