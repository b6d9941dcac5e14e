package io.tormera.sdk

import kotlinx.coroutines.withContext

internal class ConfigRefreshJob(
    private val video: ChaserAdController,
    private val items: List<RewardOffer>,
) {
    suspend fun run() {
        // The pending action runs on the caller's context before the claim moves to the IO
        // dispatcher.
        video.pendingAction?.run()
        withContext(video.ioDispatcher) { ClaimRewardsLambda(video, items).run() }
    }
}
