package io.tormera.sdk

internal class EventDispatchLambda(private val events: List<Transaction>, private val manager: OpenWorkManager) {
    suspend fun invoke() {
        for (evt in events) {
            // The flag is set first so that the object passed to the DAO carries it.
            evt.wasInstallOpportunityTracked = true
            manager.repository.transactionDao().markWasInstallOpportunityTracked(evt)
        }
    }
}
