/*
 * Ends a web shop purchase flow by switching the app state monitor's WEB_SHOP reason to OTHER and
 * clearing an in-flight flag, and also offers a check that a URL is https with a host. The
 * monitor, clock, dispatcher and flag are parameters, so callers can replace them.
 */
package io.tormera.sdk

import android.os.SystemClock
import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal class PurchaseFlowGuard(
    internal val logger: Logger,
    internal val appStateMonitor: () -> AppStateMonitor = { SdkSingletons.getAppStateMonitor() },
    internal val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    internal val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() },
    internal val inFlight: AtomicBoolean = defaultInFlight,
) {
    // Clears the web shop reason on the monitor and releases the in-flight flag.
    fun finishWebShopPurchase() {
        val monitor = appStateMonitor()
        if (monitor.reason == AppStateMonitor.State.Reason.WEB_SHOP) {
            monitor.reason = AppStateMonitor.State.Reason.OTHER
        }
        inFlight.set(false)
    }

    companion object {
        /**
         * All guards that do not pass their own flag share this default.
         */
        private val defaultInFlight = AtomicBoolean(false)

        fun isHttpsUrl(raw: String?): Boolean {
            // Null or malformed input yields false instead of throwing.
            val uri = raw?.let { runCatching { URI(it) }.getOrNull() } ?: return false
            return uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrEmpty()
        }
    }
}
