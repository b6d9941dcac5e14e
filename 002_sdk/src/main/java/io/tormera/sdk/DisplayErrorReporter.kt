/*
 * Reports a display failure to the player's listener, if one is set, as a media player ShowError
 * carrying the exception message.
 */
package io.tormera.sdk

internal class DisplayErrorReporter(
    private val player: MediaPlayerWrapper,
    private val error: Exception,
) {

    fun report() {
        player.listener?.onError(
            ShowError(
                ShowError.Type.MEDIA_PLAYER_ERROR,
                "Display error: ${error.message}",
            )
        )
    }

}
