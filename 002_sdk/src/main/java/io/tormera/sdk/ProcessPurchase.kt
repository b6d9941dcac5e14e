package io.tormera.sdk

/**
 * Calls [BillingConfigRepository.fetchConfig] with [purchase].
 * @param processor instance of class whose [BillingConfigRepository.fetchConfig] is called
 * @param purchase value passed to [BillingConfigRepository.fetchConfig]
 * @property processor instance of class whose [BillingConfigRepository.fetchConfig] is called
 * @property purchase value passed to [BillingConfigRepository.fetchConfig]
 */
internal class ProcessPurchase(
    private val processor: BillingConfigRepository,
    private val purchase: BillingManager2
) {

    /**
     * The call suspends until fetchConfig returns, and any exception it throws reaches the caller.
     */
    internal suspend operator fun invoke() {
        processor.fetchConfig(purchase)
    }
}
