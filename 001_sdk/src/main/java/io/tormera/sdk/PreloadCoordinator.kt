package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts a load of the repository's expired items each time the app state monitor reports
// the app in the foreground. Only one load runs at a time.
class PreloadCoordinator(
    private val monitor: AdViewMonitor,
    private val repository: ItemRepository,
    private val dataLoader: ItemTransformer2,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) : AdSynchronizer {
    private val monitorSubscription = monitor.subscribe { state ->
        logger.d("breath - $state")
        if (state.appState.visibility == AppStateMonitor.AppState.Visibility.FOREGROUND) {
            logger.d("Initiate preload")
            val scope = CoroutineScope(dispatcher)
            scope.launch { runPreload() }
        }
    }

    private val loadInProgress = AtomicBoolean(false)

    private suspend fun runPreload() {
        logger.v("runPreload starting")
        // getAndSet claims the flag atomically, so a foreground event that arrives mid-load
        // returns here and loads never overlap.
        if (loadInProgress.getAndSet(true)) {
            logger.d("skipping because already in progress")
            return
        }

        try {
            val items = dataLoader.transform(repository.expired)
            repository.insertItems(items)
        } finally {
            logger.d("Preload completed")
            loadInProgress.set(false)
        }
    }

    override fun onPaused() {
        logger.d("paused")
        monitor.pause()
    }

    override fun onResumed() {
        logger.d("resumed")
        monitor.resume()
    }

    override fun onCompleted() {
        logger.d("completed")
        monitorSubscription.dispose()
    }
}
