package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope

/**
 * Wraps one synchronize(store, event) call as a suspend block; scope is unused.
 */
class StateUpdateCoroutine(private val store: AssetSyncManager, private val event: NetworkType) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        AssetSyncManager.synchronize(store, event)
    }
}
