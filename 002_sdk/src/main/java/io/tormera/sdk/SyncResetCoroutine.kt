/*
 * Marks the player as prepared but neither preparing nor started, then launches PlayerStarter on
 * the player's dispatcher without waiting for it.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SyncResetCoroutine(
    private val controller: MediaPlayerWrapper,
) {
    fun reset() {
        controller.preparing = false
        controller.started = false
        controller.prepared = true

        CoroutineScope(controller.dispatcher)
            .launch(block = PlayerStarter(controller))
    }
}
