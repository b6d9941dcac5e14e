/*
 * Runs any hideRunnable first, then claims the rewards on ioDispatcher, suspending until finished.
 */
package io.tormera.sdk

import kotlinx.coroutines.withContext

internal suspend fun ChaserAdManager.processItems(items: List<Reward>) {
    hideRunnable?.run()
    withContext(ioDispatcher) {
        ClaimRewardsLambda(this@processItems, items)()
    }
}
