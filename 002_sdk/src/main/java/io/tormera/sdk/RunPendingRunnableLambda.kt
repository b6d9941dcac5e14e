package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope

// A lambda class for running a pending runnable
internal class RunPendingRunnableLambda(private val owner: ChaserAdManager) :
    suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Does nothing when hideRunnable is null. The scope is unused.
        owner.hideRunnable?.run()
    }
}
