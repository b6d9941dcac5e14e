/*
 * Adds a show listener to the shared ad dependencies; every other constructor argument goes
 * unchanged, in order, to AdDependencies.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

internal class RewardedShowHandler(
    val listener: ShowListener,
    monitor: BreathMonitor,
    rewardsManager: ItemCache,
    configProvider: ConfigProvider,
    ad: Ad,
    ioDispatcher: CoroutineDispatcher,
    mainDispatcher: CoroutineDispatcher
) : AdDependencies(
    monitor,
    rewardsManager,
    configProvider,
    ad,
    ioDispatcher,
    mainDispatcher
)
