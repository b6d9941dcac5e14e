/*
 * Keeps a media player host in step with a SurfaceView's surface lifecycle.
 */
package io.tormera.sdk

import android.view.SurfaceHolder
import android.view.SurfaceView

internal class SurfaceCallback(
    private val host: MediaPlayerWrapper,
    private val surfaceView: SurfaceView,
) : SurfaceHolder.Callback {
    /**
     * Size and format changes are ignored.
     */
    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int,
    ) {
    }

    /**
     * Gives the host null for this view, replacing the holder it was given on creation.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        host.setSurface(surfaceView, null)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        host.setSurface(surfaceView, holder)
    }
}
