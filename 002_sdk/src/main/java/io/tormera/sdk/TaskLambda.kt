/*
 * Suspend function object that runs a purchase synchronization on each call; the scope it gets is
 * not used.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope

internal class TaskLambda(
    private val flusher: PurchaseSync,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        flusher.synchronizePurchases()
    }
}
