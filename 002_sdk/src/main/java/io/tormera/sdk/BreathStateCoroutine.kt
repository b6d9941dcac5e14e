package io.tormera.sdk

/**
 * Coroutine body that logs the given state and passes it to [ChaserAdManager.showIfEligible].
 */
internal class BreathStateCoroutine(
    private val owner: ChaserAdManager,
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
