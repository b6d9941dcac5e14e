/*
 * Groups what the ad code needs: the monitor, item cache, config provider, ad, and IO and main
 * dispatchers.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

internal open class AdDependencies(
    val monitor: BreathMonitor,
    val rewardsManager: ItemCache,
    val configProvider: ConfigProvider,
    val ad: Ad,
    val ioDispatcher: CoroutineDispatcher,
    val mainDispatcher: CoroutineDispatcher
)
