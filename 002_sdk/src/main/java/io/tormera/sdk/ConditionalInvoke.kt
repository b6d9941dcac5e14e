package io.tormera.sdk

/**
 * Wrapper for [BillingManager2.reconnect] that does nothing when
 * a reconnection is already scheduled.
 * @param owner instance whose [BillingManager2.reconnect] is called.
 * @param action function passed to [BillingManager2.reconnect].
 * @property owner instance whose [BillingManager2.reconnect] is called.
 * @property action function passed to [BillingManager2.reconnect].
 * @constructor sets [owner] and [action] properties.
 */

internal class ConditionalInvoke(
    private val owner: BillingManager2,
    private val action: suspend (result: ReconnectionResult) -> Unit
) {

    internal suspend operator fun invoke() {
        // While a retry is scheduled, this call returns without running reconnect, so its action
        // is dropped rather than queued.
        if (owner.retryScheduled.get()) {
            owner.logger.d { "Second reconnection already scheduled, don't schedule another one more time" }
            return
        }

        owner.reconnect(action)
    }
}
