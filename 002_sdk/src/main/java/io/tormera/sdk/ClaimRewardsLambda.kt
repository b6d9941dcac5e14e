/*
 * Claims rewards through the owner's rewards manager, then writes back only the items that are
 * still unclaimed.
 */
package io.tormera.sdk

internal class ClaimRewardsLambda(
    private val owner: ChaserAdManager,
    private val rewards: List<Reward>
) {
    suspend operator fun invoke() {

        val config = owner.configProvider.getConfig()
        // With the combine flag on, every reward is preloaded. Otherwise only the last one is
        // preloaded, and an empty list makes last() throw NoSuchElementException.
        if (config?.claimRewardCombineRewardsEnabled == true) {
            owner.rewardsManager.preloadItems(rewards)
        } else {
            val reward = rewards.last()
            owner.rewardsManager.logger.d("claim - reward = ${reward.id}")
            owner.rewardsManager.preloadItems(listOf(reward))
        }

        // The snapshot is taken after preloading, so any items it marks claimed are dropped before
        // storing.
        val updatedRewards = owner.rewardsManager.snapshot()
            .filter { reward -> reward.claimed.not() }

        owner.rewardsManager.storeItems(updatedRewards)
    }

}
