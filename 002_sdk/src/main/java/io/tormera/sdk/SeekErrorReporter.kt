/*
 * Turns a seek failure into a media-player ShowError and passes it to the player's listener.
 */
package io.tormera.sdk

internal class SeekErrorReporter(private val mediaPlayer: MediaPlayerWrapper, private val exception: Exception) {
    internal fun report() {
        // Skipped when listener is null; a null exception message shows as "null".
        mediaPlayer.listener?.onError(
          ShowError(
            type = ShowError.Type.MEDIA_PLAYER_ERROR,
            message = "SeekToPosition error: ${exception.message}"
          )
        )
    }
}
