package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Hands stored items to the tracker whenever the app is in the foreground and connected.
 */
internal class SyncController(
    private val monitor: BreathMonitor,
    private val repository: SdkCallbacks,
    private val tracker: MacroResolver,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher
) : AdCallbacks {

    /**
     * Ensures monitor start and stop in onShown and onLoaded run once per transition, even with
     * repeated calls.
     */
    private val started = AtomicBoolean(false)
    // Counts the requests since a synchronization started, so that only one runs at a time
    private val requests = AtomicInteger(0)

    private val stateSubscription: Observable.Subscription
    private var syncJob: BlockHolder? = null

    init {
        stateSubscription = monitor.subscribe { state ->
            logger.d("breath - $state")
            if (state.app.type == AppStateMonitor.State.StateType.FOREGROUND &&
                state.network.isConnected
            ) {
                launchSync(state.network.connectionType)
            }
        }
    }

    private fun launchSync(networkType: NetworkType?) {
        CoroutineScope(dispatcher).launch {
            synchronize(networkType)
        }
    }

    internal suspend fun synchronize(networkType: NetworkType?) {
        // A null connection type returns without counting; the requests that come while a run is
        // going make one more run when it ends.
        if (networkType != null && requests.runOrCount {
                val list = repository.loadItems().orEmpty()
                // Waits for the tracker's job so the run stays claimed until it finishes; a null
                // job ends the run at once.
                tracker.launch(list)?.join()
            }) return
        logger.d("asyncSynchronize - busy or networkType = $networkType")
    }

    override fun onShown() {
        if (started.getAndSet(true)) return
        monitor.start()
        syncJob = repository.schedule({
            launchSync(monitor.currentState.network.connectionType)
        })
    }

    override fun onLoaded() {
        if (!started.getAndSet(false)) return
        monitor.stop()
        syncJob?.block?.invoke()
    }

    override fun onFailed() {
        stateSubscription.unsubscribe()
        syncJob?.block?.invoke()
    }
}
