package io.tormera.sdk

/**
 * Notifies the listener about a start error.
 */
internal class StartErrorNotifier(
    private val player: io.tormera.sdk.MediaPlayerWrapper,
    private val exception: Exception
) {

    /**
     * Notifies the listener about a start error.
     */
    fun notifyListener() {
        // Does nothing without a listener; a null exception message yields "Start error: null".
        player.listener?.onError(
            io.tormera.sdk.ShowError(
                io.tormera.sdk.ShowError.Type.MEDIA_PLAYER_ERROR,
                "Start error: ${exception.message}"
            )
        )
    }
}
