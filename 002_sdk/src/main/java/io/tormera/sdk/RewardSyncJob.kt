package io.tormera.sdk

internal class RewardSyncJob(private val syncer: StorageOperations,
                             private val request: BillingManager2) {
    /**
     * Every call passes the same request to updateAdvertising again.
     */
    suspend fun invoke() {
        syncer.updateAdvertising(request)
    }
}
