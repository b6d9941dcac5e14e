/*
 * A function object that builds a SurfaceView and attaches a SurfaceCallback wired to the
 * MediaPlayerWrapper. It uses the constructor's context, not the one passed to invoke.
 */
package io.tormera.sdk

import android.content.Context
import android.view.SurfaceView

internal class SurfaceViewFactory(private val context: Context, private val callback: MediaPlayerWrapper) :
    (Context) -> SurfaceView {
    override fun invoke(it: Context): SurfaceView {
        val surface = SurfaceView(context)
        surface.holder.addCallback(SurfaceCallback(callback, surface))
        return surface
    }
}
