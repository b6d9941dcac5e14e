package io.tormera.sdk

internal class RewardSyncJob(private val syncer: PurchaseManager,
                             private val request: BillingManager2) {
    /**
     * Every call passes the same request to removeEvent again.
     */
    suspend fun invoke() {
        syncer.removeEvent(request)
    }
}
