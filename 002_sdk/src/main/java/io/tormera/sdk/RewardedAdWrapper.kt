package io.tormera.sdk

/**
 * Pairs a reward id with the ad whose target app it opens.
 */
internal class RewardedAdWrapper(
    val rewardId: String,
    ad: Advertising
) : TargetAppInfo(ad),
    ConfigHolder
