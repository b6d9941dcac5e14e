/*
 * Attaches a SurfaceView's holder to the wrapped MediaPlayer as its display. If setDisplay fails,
 * the error is reported on the main dispatcher. A prepared player has the surface attached and
 * seeks to its current position, while an unprepared one is prepared by a PreparePlayerJob
 * launched on the player's dispatcher.
 */
package io.tormera.sdk

import android.view.SurfaceHolder
import android.view.SurfaceView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SurfaceDisplayBinder(
    private val player: MediaPlayerWrapper,
    private val holder: SurfaceHolder?,
    private val surfaceView: SurfaceView,
) {

    suspend fun bind() {
        if (player.released) return

        val mp = player.mediaPlayer
        try {
            mp?.setDisplay(holder)
        } catch (e: Exception) {
            // Errors are reported only before preparation; once the player is prepared, a failure
            // here returns without any report.
            if (!player.prepared) {
                withContext(player.mainDispatcher) {
                    DisplayErrorReporter(player, e).report()
                }
            }
            return
        }

        if (holder == null || mp == null) {
            return
        }

        if (player.prepared) {
            player.attachSurface(surfaceView)
            player.seekTo(mp.currentPosition)
        } else {
            // The job runs in a new scope and is not awaited, so bind returns before preparation
            // finishes.
            CoroutineScope(player.dispatcher).launch {
                PreparePlayerJob(player, surfaceView).run()
            }
        }
    }

}
