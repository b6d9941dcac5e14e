package io.tormera.sdk

/**
 * Listener that allows to handle different events of the reward screen
 */
public interface ClaimRewardsListener {
    /**
     * Listener that allows to handle the opening of the reward screen
     */
    public fun onRewardScreenShown()

    /**
     * Listener that allows to handle the opening error of the reward screen. For example when there is no unclaimed rewards,
     * you can handle the error depending on the [type][ClaimRewardError.type]
     */
    public fun onRewardScreenFailed(error: ClaimRewardError)

    /**
     * Listener that allows to handle the closing of the reward screen
     */
    public fun onRewardScreenClosed()

    /**
     * Listener that allows to handle the products purchased by the user
     */
    public fun onUserPurchasedProducts(products: List<TormeraPurchasedProduct>)

    /**
     * Listener that allows to handle the rewards given to the user
     */
    public fun onUserClaimedRewards(rewards: List<TormeraReward>)
}
