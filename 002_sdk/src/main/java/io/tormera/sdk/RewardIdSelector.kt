package io.tormera.sdk

/**
 * Function object that maps a reward to its id, usable as a selector.
 */
internal object RewardIdSelector : (Reward) -> Any? {
    override fun invoke(reward: Reward) =
        reward.id
}
