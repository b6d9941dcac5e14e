/*
 * Wraps the billing worker's cache refresh as a suspend function that takes a coroutine scope.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope

internal class PurchaseRefreshLambda(
    private val worker: GoogleBillingWorker,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        worker.refreshCache()
    }
}
