/*
 * Subscribes to the monitor as soon as it is built and reacts to its states; the ad callbacks then
 * stop, start or drop that subscription.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts a load of the repository's expired items each time the app state monitor reports
// the app in the foreground. Only one load runs at a time.
internal class PreloadCoordinator(
    private val monitor: BreathMonitor,
    private val repository: AssetManager,
    private val dataLoader: DataLoader,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) : AdCallbacks {
    private val monitorSubscription = monitor.subscribe { state ->
        logger.d("breath - $state")
        if (state.app.type == AppStateMonitor.State.StateType.FOREGROUND) {
            logger.d("Initiate preload")
            // Each foreground state launches its load in a fresh scope on the given dispatcher;
            // the scope is not kept.
            val scope = CoroutineScope(dispatcher)
            scope.launch { runPreload() }
        }
    }

    private val loadInProgress = AtomicBoolean(false)

    internal suspend fun runPreload() {
        logger.v("runPreload starting")
        // getAndSet checks and claims the flag in one atomic step, so two foreground states that
        // arrive close together start only one load, and the second returns at once.
        if (loadInProgress.getAndSet(true)) {
            logger.d("skipping because already in progress")
            return
        }

        try {
            val items = dataLoader.process(repository.claimedRewards)
            repository.saveRewards(items)
        } finally {
            logger.d("Preload completed")
            // The flag is reset in finally, so a load that throws or is cancelled does not block
            // later preloads.
            loadInProgress.set(false)
        }
    }

    override fun onLoaded() {
        logger.d("paused")
        monitor.stop()
    }

    override fun onShown() {
        logger.d("resumed")
        monitor.start()
    }

    /**
     * Unlike onLoaded, this drops the subscription itself instead of stopping the monitor.
     */
    override fun onFailed() {
        logger.d("completed")
        monitorSubscription.unsubscribe()
    }
}
