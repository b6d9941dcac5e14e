/*
 * Marks each reward as install-opportunity tracked, then stores it in the pending item store.
 */
package io.tormera.sdk

internal class EventDispatchLambda(private val events: List<Reward>, private val manager: OnlineStoreClickHandler) {
    suspend fun invoke() {
        for (evt in events) {
            evt.wasInstallOpportunityTracked = true
            manager.repository.pendingItemStore.insert(evt)
        }
    }
}
