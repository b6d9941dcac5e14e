/*
 * Forwards a prepare failure, with its message, to the player's listener if one is set.
 */
package io.tormera.sdk

internal class ReportPrepareError(private val videoPlayer: MediaPlayerWrapper, private val error: Exception) {
    fun report() {
        videoPlayer.listener?.onError(ShowError(
            type = ShowError.Type.MEDIA_PLAYER_ERROR,
            message = "Prepare error: ${error.message}"
        ))
    }
}
