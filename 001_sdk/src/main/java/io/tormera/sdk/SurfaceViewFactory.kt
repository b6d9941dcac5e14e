/*
 * Builds SurfaceViews and registers a SurfaceCallback on each view's holder, passing it the
 * wrapper and the view.
 */
package io.tormera.sdk

import android.content.Context
import android.view.SurfaceView

internal class SurfaceViewFactory(
    private val context: Context,
    private val listener: MediaPlayerWrapper
) : (Context) -> SurfaceView {
    /**
     * The Context argument is ignored; the view is built with the constructor's context.
     */
    override fun invoke(it: Context): SurfaceView {
        return SurfaceView(context).also { surfaceView ->
            surfaceView.holder.addCallback(
                SurfaceCallback(host = listener, surfaceView = surfaceView)
            )
        }
    }
}
