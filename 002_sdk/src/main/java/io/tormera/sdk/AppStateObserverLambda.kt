/*
 * Suspend function object that adds the app-state monitor as an observer of its lifecycle owner's
 * lifecycle, at most once per monitor.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor
import kotlinx.coroutines.CoroutineScope

internal class AppStateObserverLambda(
    private val monitor: AppStateMonitor,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // getAndSet claims the registration atomically, so repeat or concurrent calls return
        // without adding the observer twice.
        if (monitor.observing.getAndSet(true)) {
            return
        }

        monitor.lifecycleOwner.lifecycle.addObserver(monitor)
    }
}
