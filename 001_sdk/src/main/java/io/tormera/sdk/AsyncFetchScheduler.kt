/*
 * Schedules manifest syncs through AdSyncManager in response to app and network state changes,
 * user context changes, a fixed polling interval and a throttled retry. Event-driven paths end in
 * launchFetch, which runs asyncFetch in a new coroutine on the dispatcher. The fetchInProgress
 * flag lets only one sync run at a time. Releasing that flag in finally calls
 * requestFetchIfNeeded, so a user context change made during a sync is picked up afterwards.
 * onShown unpauses, starts the monitor and polling; onLoaded and onFailed stop them and pause.
 * stateLock guards paused, failureCount, lastFetchTimeMillis and intervalJob, and pollingLock
 * guards pollingJob.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class AsyncFetchScheduler(
    private val interactor: AdSyncManager,
    private val monitor: BreathMonitor,
    private val logger: Logger,
    private val configProvider: ConfigProvider,
    private val networkMonitor: NetworkMonitor,
    userContextMonitor: UnitHandler,
    private val sentUserContext: UserContextStore,
    private val dispatcher: CoroutineDispatcher,
    private val monotonicTimeMillis: () -> Long,
) : AdCallbacks {

    /**
     * Claimed with getAndSet by fetchIfIdle and asyncFetch, so a second caller returns at once
     * instead of queuing; asyncFetch clears it in its finally block.
     */
    internal val fetchInProgress = AtomicBoolean(false)
    internal val stateLock = Any()
    internal val pollingLock = Any()

    /**
     * Monotonic time of the last stamped user context fetch; while it is null no throttle applies.
     */
    private var lastFetchTimeMillis: Long? = null
    internal var intervalJob: Job? = null
    private var paused = false
    /**
     * Consecutive failed user context fetches; a success or a new user context resets it to zero.
     */
    private var failureCount = 0
    internal var pollingJob: Job? = null

    private val appStateSubscription: Subscription =
        monitor.subscribe { appState ->
            logger.debug("breath - $appState")
            val state = appState.app
            when {
                // A backgrounded app never fetches, whatever caused the event.
                state.type == AppStateMonitor.State.StateType.BACKGROUND -> {}
                appState.trigger == BreathTrigger.APP ->
                    if (state.reason == AppStateMonitor.State.Reason.OTHER) {
                        if (appState.network.isConnected) {
                            launchFetch(
                                when (appState.trigger) {
                                    BreathTrigger.APP -> SyncTrigger.APP_STATE_CHANGE
                                    else -> SyncTrigger.NETWORK_STATE_CHANGE
                                },
                                appState.network.connectionType,
                            )
                        }
                    } else {
                        requestFetchIfNeeded()
                    }
                // Non-app triggers fetch whenever the network is connected and the app is not in
                // the background.
                appState.network.isConnected -> launchFetch(
                    when (appState.trigger) {
                        BreathTrigger.APP -> SyncTrigger.APP_STATE_CHANGE
                        else -> SyncTrigger.NETWORK_STATE_CHANGE
                    },
                    appState.network.connectionType,
                )
            }
        }

    private val userContextSubscription: Subscription =
        userContextMonitor.subscribe {
            // A changed user context lifts the three-failure cap so refetches can resume.
            synchronized(stateLock) { failureCount = 0 }
            requestFetchIfNeeded()
        }

    override fun onShown() {
        synchronized(stateLock) { paused = false }
        monitor.start()
        // Checked under pollingLock so repeated onShown calls never start a second polling loop.
        synchronized(pollingLock) {
            if (pollingJob?.isActive != true) {
                pollingJob = startPolling()
            }
        }
        requestFetchIfNeeded()
    }

    override fun onLoaded() {
        monitor.stop()
        stopPolling()
        pause()
    }

    override fun onFailed() {
        // Unlike onLoaded, a failure also drops both subscriptions, so later app, network and user
        // context events no longer start fetches.
        appStateSubscription.unsubscribe()
        userContextSubscription.unsubscribe()
        stopPolling()
        pause()
    }

    /**
     * Set by the first initialize, which runs the synchronous manifest sync through [fetchIfIdle].
     */
    internal val started = AtomicBoolean(false)

    /**
     * Runs the initial manifest sync unless a fetch is already running; the flag is released
     * when the sync reports completion.
     */
    suspend fun fetchIfIdle() {
        logger.debug("fetchIfIdle")
        if (fetchInProgress.getAndSet(true)) {
            logger.debug("fetchIfIdle - busy")
            return
        }
        interactor.initialise(ResetStateLambda(this))
    }

    private suspend fun asyncFetch(trigger: SyncTrigger, networkType: NetworkType?) {
        logger.debug("asyncFetch - networkType = $networkType")
        // The || short-circuits, so a null network type returns without claiming the flag.
        if (networkType == null || fetchInProgress.getAndSet(true)) {
            logger.debug("asyncFetch - busy or networkType = $networkType")
            return
        }
        val userContextRefetch = trigger == SyncTrigger.USER_CONTEXT_UPDATE

        try {
            // Gates are checked again under the lock because state may change between request and
            // launch; this check also stamps the fetch time. An early return still runs finally.
            if (userContextRefetch && !reserveRefetch(stamp = true)) return

            interactor.syncManifest(trigger)

            if (userContextRefetch) {
                synchronized(stateLock) { failureCount = 0 }
            }
        } catch (e: Exception) {
            if (userContextRefetch) {
                // Only user context fetch failures count toward the cap; the exception is rethrown
                // and logged by launchFetch.
                synchronized(stateLock) { failureCount += 1 }
            }
            throw e
        } finally {
            fetchInProgress.set(false)
            requestFetchIfNeeded()
        }
    }

    private fun launchFetch(trigger: SyncTrigger, networkType: NetworkType?) {
        // Each launch gets its own unowned scope, so pause and stopPolling do not cancel fetches
        // that are already running.
        CoroutineScope(dispatcher).launch {
            try {
                asyncFetch(trigger, networkType)
            } catch (e: Exception) {
                logger.debug(e.toString())
            }
        }
    }

    /**
     * This is a gate check without stamping. A null config stops it; only an explicit false
     * disables refetching, so a null flag counts as enabled.
     */
    internal fun requestFetchIfNeeded() {
        val config = configProvider.getConfig() ?: return
        if (config.userContextRefetchEnabled == false) return
        if (monitor.currentState.app.type == AppStateMonitor.State.StateType.BACKGROUND) return
        if (!reserveRefetch(stamp = false)) return
        launchFetch(SyncTrigger.USER_CONTEXT_UPDATE, networkMonitor.state.connectionType)
    }

    // Gives up after three failed user context fetches until the user context changes again.
    private fun reserveRefetch(stamp: Boolean): Boolean =
        synchronized(stateLock) {
            // Throttle is checked last, so a retry job is scheduled only when every other gate
            // would have allowed the fetch.
            when {
                paused -> false
                failureCount >= 3 -> false
                // Equal current and last-sent contexts mean there is nothing new to send.
                sentUserContext.current() == sentUserContext.lastSent -> false
                isRefetchThrottled() -> false
                else -> {
                    if (stamp) lastFetchTimeMillis = monotonicTimeMillis()
                    true
                }
            }
        }

    private fun isRefetchThrottled(): Boolean {
        val last = lastFetchTimeMillis ?: return false
        val throttleSeconds = configProvider
            .getConfig()
            ?.userContextRefetchThrottleDelaySeconds
            ?.takeIf { it > 0 } ?: 60
        // With last = 10_000, throttle 60 s and now = 25_000, remaining = 10_000 + 60_000 - 25_000
        // = 45_000 ms, so the retry waits 45 s. A missing or non-positive setting falls back to 60
        // s.
        val remainingMillis = last + throttleSeconds * 1000L - monotonicTimeMillis()
        if (remainingMillis <= 0) return false
        // Retries once the throttle window has passed.
        if (intervalJob?.isActive != true) {
            // Only one retry job exists at a time, and pause cancels it.
            intervalJob =
                CoroutineScope(dispatcher).launch {
                    IntervalFetchJob(remainingMillis, this@AsyncFetchScheduler).run()
                }
        }
        return true
    }

    private fun pause() {
        synchronized(stateLock) {
            paused = true
            intervalJob?.cancel()
            intervalJob = null
        }
    }

    internal fun startPolling(): Job =
        CoroutineScope(dispatcher).launch {
            while (isActive) {
                // Re-read on every pass, so a config change applies from the next wait. A missing
                // or non-positive value falls back to 120 s.
                val seconds = configProvider
                    .getConfig()
                    ?.manifestFetchFixedIntervalSeconds
                    ?.takeIf { it > 0 } ?: 120
                delay(seconds.toLong() * 1000)
                // A skipped tick just waits again; a null connection type means offline.
                val config = configProvider.getConfig() ?: continue
                if (monitor.currentState.app.type == AppStateMonitor.State.StateType.BACKGROUND) continue
                val networkType = networkMonitor.state.connectionType ?: continue
                // Interval fetches bypass reserveRefetch, so pause, the failure cap and throttling
                // do not apply; only fetchInProgress limits them.
                launchFetch(SyncTrigger.INTERVAL, networkType)
            }
        }

    private fun stopPolling() {
        synchronized(pollingLock) {
            pollingJob?.cancel()
            pollingJob = null
        }
    }
}
