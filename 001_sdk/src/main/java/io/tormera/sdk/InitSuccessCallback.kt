/*
 * Completes a successful init attempt by logging a recovered or plain success event. Then, under
 * the state lock and only while its generation is current, it installs its manager as IDLE and
 * takes the buffered network observers. Those observers go to InitNotifier on the main dispatcher,
 * while a stale attempt tears its manager down instead.
 */
package io.tormera.sdk

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class InitSuccessCallback(
    private val recovered: AtomicBoolean,
    private val session: AdSession,
    private val adManager: AdManager,
    private val generationRef: Ref.IntRef,
    private val listener: InitializationListener,
    private val networkMonitor: NetworkMonitor
) : () -> Unit {
    override fun invoke() {
        if (recovered.get()) {
            session.trackEvent(AnalyticEventMeta.InitEvents.initializeRecovered)
        } else {
            session.trackEvent(AnalyticEventMeta.InitEvents.initializeSuccess)
        }
        val bufferedObservers = synchronized(TormeraAds.stateLock) {
            // Apply only if this attempt is still the current one
            if (generationRef.element != TormeraAds.generation) return@synchronized null
            TormeraAds.controller = adManager
            TormeraAds.state = TormeraAds.Companion.AdState.IDLE
            // Copy, then clear, under the lock, so the observers are notified outside it and are
            // not picked up again later.
            val copy = TormeraAds.networkObservers.toList()
            TormeraAds.networkObservers.clear()
            copy
        }
        if (bufferedObservers != null) {
            CoroutineScope(Dispatchers.Main).launch {
                InitNotifier(listener, bufferedObservers, networkMonitor).notifyObservers()
            }
        } else {
            adManager.tearDown()
        }
    }
}
