package io.tormera.sdk

/**
 * Coroutine body that logs the given state and passes it to [ChaserAdController.showIfEligible].
 */
internal class BreathStateCoroutine(
    private val owner: ChaserAdController,
    private val state: BreathState,
) {

    /**
     * Logs first, so the state is recorded even if showIfEligible throws.
     */
    suspend fun run() {
        owner.logger.debug("breath - state = $state")
        owner.showIfEligible(state)
    }
}
