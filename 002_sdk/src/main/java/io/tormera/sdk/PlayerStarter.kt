package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Handles the logic for starting the [MediaPlayer].
 * This class manages the player's state transitions to ensure it only starts when in a valid state.
 */
internal class PlayerStarter(private val player: io.tormera.sdk.MediaPlayerWrapper) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = start()

    /**
     * Starts the media player unless it has been released or already started,
     * then notifies the listener on the player's dispatcher.
     */
    suspend fun start() {
        if (player.released) {
            return
        }

        // A second call while ready only logs, so repeated start() calls never restart the player
        // or resend onStart.
        if (player.ready) {
            player.logger.warning("start() called when already ready")
            return
        }

        // Mark the player as ready
        player.ready = true
        player.playing = true

        // The elvis applies to the whole try: it logs only when mediaPlayer is null, not after a
        // caught exception.
        try {
            player.mediaPlayer?.start()
        } catch (e: Exception) {
            player.logger.warning("Failed to start prepared MediaPlayer: ${e.message}.")
            withContext(player.mainDispatcher) {
                io.tormera.sdk.StartErrorNotifier(player, e).notifyListener()
            }
        } ?: player.logger.warning("Cannot start prepared MediaPlayer: mediaPlayer is null.")

        // Progress scheduling and onStart still run when starting failed or mediaPlayer was null.
        io.tormera.sdk.MediaPlayerWrapper.scheduleProgress(player)

        withContext(player.mainDispatcher) {
            io.tormera.sdk.StartNotifier(player).notifyListener()
        }
    }
}
