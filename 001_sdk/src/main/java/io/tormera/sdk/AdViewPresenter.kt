/*
 * Gives the shared presenter base a public listener, and passes the monitor, config provider, ad
 * and both dispatchers to it unchanged.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

internal class AdViewPresenter(
    val listener: AdViewListener,
    monitor: BreathMonitor,
    configProvider: ConfigProvider,
    ad: Ad,
    ioDispatcher: CoroutineDispatcher,
    mainDispatcher: CoroutineDispatcher
) : AdViewPresenterBase(
    monitor,
    configProvider,
    ad,
    ioDispatcher,
    mainDispatcher
)
