/*
 * Logs a timeout flush, then has BillingManager sync purchases.
 */
package io.tormera.sdk

internal class FlushLambda(private val owner: BillingManager) {
    suspend fun invoke() {
        owner.logger.d { "[BillingManager] flushPendingAnalytics @Timeout" }
        owner.syncPurchases()
    }
}
