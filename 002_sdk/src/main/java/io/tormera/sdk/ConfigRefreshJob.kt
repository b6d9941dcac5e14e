/*
 * Runs the manager's hide action if set, then claims rewards on its I/O dispatcher.
 */
package io.tormera.sdk

import kotlinx.coroutines.withContext

internal class ConfigRefreshJob(
    private val video: ChaserAdManager,
    private val items: List<Reward>,
) {
    suspend fun run() {
        video.hideRunnable?.run()
        withContext(video.ioDispatcher) { ClaimRewardsLambda(video, items)() }
    }
}
