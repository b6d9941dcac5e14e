package io.tormera.sdk

/**
 * Handles the logic of notifying the listener when the [MediaPlayer] starts.
 */
internal class StartNotifier(private val player: io.tormera.sdk.MediaPlayerWrapper) {

    /**
     * Notifies the listener that the player has started.
     */
    fun notifyListener() {
        // Does nothing when no listener is set.
        player.listener?.onStart()
    }
}
