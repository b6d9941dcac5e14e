package io.tormera.sdk

import android.os.Build
import android.os.SystemClock
import io.tormera.sdk.internal.monitor.AppStateMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Manages and provides the current "heartbeat" of the app by combining
 * network and app state information into a single, observable state object.
 *
 * This class acts as a central hub for system status, listens to changes from the underlying
 * monitors (NetworkMonitor, AppStateMonitor), and emits a consolidated [BreathState]
 * whenever any of these components change. This provides a simple, reactive way for the
 * SDK to react to device environmental changes like connectivity loss or background state.
 *
 * @see BreathState for the structure of the state object.
 * @see NetworkMonitor for network-specific state.
 * @see AppStateMonitor for application life-cycle state.
 */
internal data class BreathMonitor(
    private val initializeTime: Long,
    private val batteryMonitor: io.tormera.sdk.BatteryMonitor,
    private val networkMonitor: io.tormera.sdk.NetworkMonitor,
    private val appStateMonitor: AppStateMonitor,
    private val analytics: AdSession,
    private val logger: io.tormera.sdk.Logger
) : io.tormera.sdk.LoggedHandler<io.tormera.sdk.BreathState>(logger) {

    /**
     * Initial snapshot of both monitors at construction, targeted at APP until the first change
     * arrives.
     */
    var currentState: io.tormera.sdk.BreathState = io.tormera.sdk.BreathState(
        trigger = io.tormera.sdk.BreathTrigger.APP,
        network = networkMonitor.state,
        app = appStateMonitor.state
    )
        private set

    internal var networkCallbackHandle: io.tormera.sdk.Observable.Subscription? = null
    internal var appStateCallbackHandle: io.tormera.sdk.Observable.Subscription? = null

    /**
     * Must be on the SystemClock.elapsedRealtime() clock; the first change at 4500 after
     * initializeTime 1000 reports 3500.
     */
    private var lastNetworkChangeTime: Long = initializeTime
    private var lastAppStateChangeTime: Long = initializeTime

    init {
        // Subscribed at construction, so changes are tracked and forwarded even before start() is
        // called.
        networkCallbackHandle = networkMonitor.subscribe { state ->
            logger.debug { "Network state changed. Current: ${appStateMonitor.state}, new: $state" }
            // Replaced before notifying, so observers always receive a state whose target names
            // the source of the change.
            currentState = io.tormera.sdk.BreathState(
                trigger = io.tormera.sdk.BreathTrigger.NETWORK,
                network = state,
                app = appStateMonitor.state
            )
            // Network and app changes keep separate timers, so each interval only spans changes
            // from the same source.
            val now = SystemClock.elapsedRealtime()
            val timeSinceLastChange = now - lastNetworkChangeTime
            lastNetworkChangeTime = now
            analytics.trackEvent(
                AnalyticEventMeta(
                    "network_state_changed", mapOf(
                        "state" to (state.connectionType?.type ?: "no_connection"),
                        "is_validated" to state.isValidated.toString(),
                        "time_since_last_change" to timeSinceLastChange.toString()
                    )
                ),
                null, null, null
            )
            // Observers are notified only after the analytics event has been tracked.
            notifyObservers(currentState)
        }

        appStateCallbackHandle = appStateMonitor.subscribe { appState ->
            logger.debug { "App state changed. Current: $appState, new: ${networkMonitor.state}" }
            currentState = io.tormera.sdk.BreathState(
                trigger = io.tormera.sdk.BreathTrigger.APP,
                network = networkMonitor.state,
                app = appState
            )
            val now = SystemClock.elapsedRealtime()
            val timeSinceLastChange = now - lastAppStateChangeTime
            lastAppStateChangeTime = now
            analytics.trackEvent(
                AnalyticEventMeta(
                    "app_state_changed", mapOf(
                        "state" to appState.type.label,
                        "type" to appState.reason.label,
                        "time_since_last_change" to timeSinceLastChange.toString()
                    )
                ),
                null, null, null
            )
            notifyObservers(currentState)
        }
    }

    /**
     * Calling start() again skips network registration because the callback is already set,
     * avoiding a duplicate registration.
     */
    fun start() {
        // Registers the network callback only if none is registered yet
        if (networkMonitor.networkCallback == null) {
            // The state is re-read before the callback is registered, so the stored state is
            // current from the start.
            networkMonitor.state = networkMonitor.readNetworkState()
            networkMonitor.logger.debug { "start - state = ${networkMonitor.state}" }
            networkMonitor.networkCallback = io.tormera.sdk.NetworkStateCallback(networkMonitor)
            // From API 24 the default network is followed; older versions filter by
            // networkRequest.
            if (Build.VERSION.SDK_INT >= 24) {
                networkMonitor.connectivityManager.registerDefaultNetworkCallback(networkMonitor.networkCallback!!)
            } else {
                networkMonitor.connectivityManager.registerNetworkCallback(
                    networkMonitor.networkRequest,
                    networkMonitor.networkCallback!!
                )
            }
        }
        // App state monitoring starts asynchronously on the main dispatcher, so start() may return
        // before it runs.
        CoroutineScope(appStateMonitor.mainDispatcher).launch {
            appStateMonitor.start()
        }
        batteryMonitor.registerReceiver()
    }

    /**
     * Releases all three monitors; the subscriptions made at construction stay in place.
     */
    fun stop() {
        networkMonitor.stop()
        appStateMonitor.stop()
        batteryMonitor.unregisterReceiver()
    }
}
