/*
 * Subscribes at construction to a state monitor and a user-context monitor, and turns their events
 * into manifest syncs launched on the supplied dispatcher. A state event is dropped when the app
 * is in the background, when an app-triggered event has reason APP_SHEET, or when the network is
 * disconnected. A user-context event is dropped when there is no meta, when refetch is turned off,
 * or when it falls inside the throttle window. The busy flag and lastFetchTime are shared by
 * fetchIfIdle and fetchAsync, so a fetch from either path blocks the other and restarts the
 * throttle window. onFailed ends both subscriptions.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Listens to app state changes to fetch the manifest and other data.
 */
class AdFetchManager(
    private val interactor: AdSyncManager,
    private val monitor: BreathMonitor,
    private val logger: Logger,
    private val configProvider: MetaConfigReader,
    private val networkMonitor: NetworkMonitor,
    userContextMonitor: UnitHandler,
    private val dispatcher: CoroutineDispatcher,
): AdCallbacks {

    /**
     * Flipped with getAndSet, so among concurrent callers only the first one that sees false goes
     * on to fetch.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Epoch milliseconds of the last fetch start; starting at 0 lets the first user-context event
     * pass the throttle.
     */
    private val lastFetchTime = AtomicLong(0L) // Use AtomicLong for thread safety
    /**
     * Created during construction and kept so that onFailed can unsubscribe it.
     */
    private val stateSubscription: Subscription = monitor.subscribe { state ->
        logger.log("breath - $state")
        // Background states return before any other check, so they never reach the logging
        // branches below.
        if (state.app.type == AppStateMonitor.State.StateType.BACKGROUND) return@subscribe

        when {
            state.trigger == BreathTrigger.APP && state.app.reason == AppStateMonitor.State.Reason.APP_SHEET -> {
                logger.log("AsyncFetchManager: App sheet presented, skipping fetch.")
            }
            !state.network.isConnected -> {
                logger.log("AsyncFetchManager: Network not connected.")
            }
            else -> {
                // There is no else branch, so every BreathTrigger value must be mapped here for
                // this to compile.
                val reason = when (state.trigger) {
                    BreathTrigger.NETWORK -> FetchReason.NETWORK_STATE_CHANGE
                    BreathTrigger.APP -> FetchReason.APP_STATE_CHANGE
                }
                scheduleFetch(reason, state.network.type)
            }
        }

    }
    private val userContextSubscription: Subscription = userContextMonitor.subscribe {
        logger.log("AsyncFetchManager - User context changed")

        // Without meta, the refetch flag and the throttle delay cannot be read, so nothing is
        // fetched.
        if (configProvider.getMeta() == null) {
            logger.log("AsyncFetchManager, config was null")
            return@subscribe
        }

        // Check if user context refetch is enabled
        if (!(configProvider.getMeta()?.getUserContextRefetchEnabled() ?: true)) {
            logger.log("AsyncFetchManager, user context refetch is disabled")
            return@subscribe
        }

        // Get throttle delay (configured in seconds, convert to milliseconds)
        val throttleDelaySeconds = configProvider.getMeta()?.getUserContextRefetchThrottleDelay() ?: 300
        val throttleDelayMs = throttleDelaySeconds * 1000L

        // Check if enough time has passed since last fetch
        val currentTime = System.currentTimeMillis()
        val timeSinceLastFetch = currentTime - lastFetchTime.get()

        // For example, a last fetch at 1,000,000 ms and a current time of 1,120,000 ms give
        // 120,000 ms, which is under 300,000, so the event is throttled.
        if (timeSinceLastFetch < throttleDelayMs) {
            // Integer division rounds down, so the example above logs 180.
            val remainingSeconds = (throttleDelayMs - timeSinceLastFetch) / 1000
            logger.log("scheduleUserContextFetch - throttled, remaining seconds = $remainingSeconds")
            return@subscribe
        }

        // A null type is passed on, and fetchAsync then skips the fetch.
        val networkState = networkMonitor.getState().type
        scheduleFetch(FetchReason.USER_CONTEXT_UPDATE, networkState)
    }

    /**
     * Enables tracking.
     */
    override fun onShown() {
        logger.log("AsyncFetchManager: onShown")
        monitor.start()
    }

    /**
     * Disables tracking.
     */
    override fun onLoaded() {
        logger.log("AsyncFetchManager: onLoaded")
        monitor.stop()
    }

    /**
     * Stops listening to app state and user context changes.
     */
    override fun onFailed() {
        logger.log("AsyncFetchManager: onFailed")
        // Nothing in this class subscribes again, so no more fetches are scheduled from events
        // after this.
        stateSubscription.unsubscribe()
        userContextSubscription.unsubscribe()
    }

    /**
     * Load and store manifest if not busy.
     */
    suspend fun fetchIfIdle() {
        logger.log("AsyncFetchManager: fetchIfIdle()")
        // getAndSet returns the previous value, so true means another fetch already holds the
        // flag.
        if (busy.getAndSet(true)) {
            logger.log("asyncFetch - busy")
            return
        }

        // Update last fetch time
        lastFetchTime.set(System.currentTimeMillis())

        // busy is cleared only when initialise runs this callback, not when the call returns.
        interactor.initialise {
            logger.log("AsyncFetchManager: initialization complete")
            busy.set(false)
        }
    }

    /**
     * Load and store manifest if not busy.
     */
    private suspend fun fetchAsync(trigger: FetchReason, networkType: NetworkType?) {
        logger.log("asyncFetch - networkType = $networkType")

        // Because of short-circuiting, a null network type returns without setting busy.
        if (networkType == null || busy.getAndSet(true)) {
            logger.log("asyncFetch - busy or networkType = $networkType")
            return
        }

        // Update last fetch time
        lastFetchTime.set(System.currentTimeMillis())

        // The finally block clears busy even when syncManifest throws, and the exception still
        // reaches the catch in scheduleFetch.
        try {
            interactor.syncManifest(trigger = trigger)
        } finally {
            logger.log("AsyncFetchManager: syncManifest complete")
            busy.set(false)
        }
    }

    private fun scheduleFetch(trigger: FetchReason, networkType: NetworkType?) {
        logger.log("AsyncFetchManager: scheduleFetch()")

        // Each call builds a new scope and does not wait, so the subscriber returns at once.
        CoroutineScope(dispatcher).launch {
            try {
                fetchAsync(trigger, networkType)
            } catch (e: Exception) {
                logger.log("AsyncFetchManager: Error fetching config")
            }
        }
    }
}
