/*
 * Bundles a banner's storage and its listener with the shared ad dependencies, passing the
 * monitor, cache, config, ad and both dispatchers straight through to AdDependencies.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

internal class BannerAdHandler(
    val bannerStorage: BannerStorage,
    val listener: AdViewListener,
    monitor: BreathMonitor,
    rewardsManager: ItemCache,
    configProvider: ConfigProvider,
    ad: Ad,
    ioDispatcher: CoroutineDispatcher,
    mainDispatcher: CoroutineDispatcher,
) : AdDependencies(
    monitor = monitor,
    rewardsManager = rewardsManager,
    configProvider = configProvider,
    ad = ad,
    ioDispatcher = ioDispatcher,
    mainDispatcher = mainDispatcher,
)
