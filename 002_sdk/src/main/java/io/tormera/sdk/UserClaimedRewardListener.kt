package io.tormera.sdk

/**
 * Implement this interface to get callbacks when user claims a reward
 */
internal interface UserClaimedRewardListener {
    /**
     * Called when user claims a reward.
     * @param reward Reward object, containing information about the ad and its claim status
     */
    fun onUserClaimedReward(reward: Reward)
}
