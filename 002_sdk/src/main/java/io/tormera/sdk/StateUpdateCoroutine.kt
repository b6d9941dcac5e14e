package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope

/**
 * Wraps one store.synchronize(event) call as a suspend block; scope is unused.
 */
internal class StateUpdateCoroutine(private val store: AssetSyncManager, private val event: NetworkType) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        store.synchronize(event)
    }
}
