/*
 * Adds only a show listener to the presenter base; every other constructor argument passes
 * straight through to AdViewPresenterBase by name.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

class ShowHandler2(
    val listener: ShowListener,
    monitor: AdViewMonitor,
    configProvider: ConfigProvider,
    ad: Ad,
    ioDispatcher: CoroutineDispatcher,
    mainDispatcher: CoroutineDispatcher
): AdViewPresenterBase(
    monitor = monitor,
    configProvider = configProvider,
    ad = ad,
    ioDispatcher = ioDispatcher,
    mainDispatcher = mainDispatcher
) {

}
