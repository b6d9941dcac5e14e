package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Syncs trackers when the app is in the foreground and online, and on the repository's schedule
 * between onShown and onLoaded.
 */
internal class SyncManager(
    private val monitor: BreathMonitor,
    private val repository: AdSession,
    private val trackers: List<EventBatchHandler>,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) : AdCallbacks {
    private val started = AtomicBoolean(false)
    private val requests = AtomicInteger(0)
    /**
     * Subscribes at construction; only onFailed unsubscribes.
     */
    private val subscription: Subscription = monitor.subscribe {
        logger.d("breath - $it")
        if (it.app.type == AppStateMonitor.State.StateType.FOREGROUND && it.network.isConnected) {
            launchSync(it.network.connectionType)
        }
    }
    private var pendingCancel: BlockHolder? = null

    private fun launchSync(networkType: NetworkType?) {
        CoroutineScope(dispatcher).launch { syncTrackers(networkType) }
    }

    internal suspend fun syncTrackers(networkType: NetworkType?) {
        // One sync runs at a time; the requests that come while it runs make one more run when it
        // ends. An unknown network type skips.
        if (networkType != null && requests.runOrCount {
                val events = repository.loadSessions()
                trackers.forEach { handler -> handler.handleEvents(events) }
            }) return
        logger.d("asyncSynchronize - busy or networkType = $networkType")
    }

    override fun onShown() {
        // Repeat calls are ignored until onLoaded clears the flag.
        if (started.getAndSet(true)) {
            return
        }
        monitor.start()
        pendingCancel = repository.schedule {
            launchSync(monitor.currentState.network.connectionType)
        }
    }

    override fun onLoaded() {
        if (!started.getAndSet(false)) {
            return
        }
        monitor.stop()
        pendingCancel?.block?.invoke()
    }

    override fun onFailed() {
        subscription.unsubscribe()
        pendingCancel?.block?.invoke()
    }
}

/**
 * Runs [sync] unless a run is going, in which case the request is only counted and returns false;
 * the requests counted while a run goes make one more run when it ends.
 */
internal inline fun AtomicInteger.runOrCount(sync: () -> Unit): Boolean {
    if (getAndIncrement() > 0) return false
    try {
        do {
            val taken = get()
            sync()
        } while (addAndGet(-taken) > 0)
    } catch (e: Throwable) {
        set(0)
        throw e
    }
    return true
}
