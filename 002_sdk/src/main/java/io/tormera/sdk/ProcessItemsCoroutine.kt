package io.tormera.sdk

import kotlinx.coroutines.withContext

suspend fun ChaserAdController.processItems(items: List<Reward>) {
    // Runs on the caller's context before the switch to ioDispatcher.
    hideRunnable?.run()
    withContext(ioDispatcher) {
        ClaimRewardsLambda(this@processItems, items)()
    }
}
