/*
 * Prepares the wrapped media player at most once. When preparation completes, the surface is
 * attached and a reset is launched on the player's dispatcher. Any exception is reported on the
 * main dispatcher.
 */
package io.tormera.sdk

import android.view.SurfaceView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PreparePlayerJob(
    private val videoPlayer: MediaPlayerWrapper,
    private val surface: SurfaceView
) {
    suspend fun run() {
        try {
            if (videoPlayer.started || videoPlayer.prepared) return //do not allow prepare player twice

            // This flag is set before prepare, so a later run call returns at the guard above.
            videoPlayer.started = true

            videoPlayer.mediaPlayer?.setOnPreparedListener { player ->
                player.setOnPreparedListener(null)

                videoPlayer.attachSurface(surface)
                CoroutineScope(videoPlayer.dispatcher).launch { SyncResetCoroutine(videoPlayer).reset() }
            }

            videoPlayer.mediaPlayer?.prepare()
        } catch (exception: Exception) {
            withContext(videoPlayer.mainDispatcher) {
                ReportPrepareError(videoPlayer, exception).report()
            }
        }
    }
}
