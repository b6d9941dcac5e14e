package io.tormera.sdk

/**
 * Pairs a reward id with the installed package passed to ScreenInfo.
 */
internal class RewardedAdWrapper(
    val rewardId: String,
    ad: InstalledPackage
) : ScreenInfo(ad),
    ConfigHolder
