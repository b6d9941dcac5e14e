package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * class that monitors changes of application's state and network availability and
 * synchronizes reward assets when the application is in the foreground and the
 * network is connected.
 *
 * @param monitor monitor of application state and network availability,
 * @param repository object that manages rewards,
 * @param assetLoader loads assets for the rewards,
 * @param dispatcher coroutines dispatcher for the synchronization.
 *
 * @constructor creates an object, that monitors changes of application's state and network availability.
 */
internal class AssetSyncManager(
    private val monitor: BreathMonitor,
    private val repository: AssetManager,
    private val assetLoader: ListTransformer,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) : AdCallbacks {

    /**
     * Subscribes when the manager is built. Every foreground and connected state launches its own
     * coroutine, and the syncing flag drops any that overlap.
     */
    private val monitorListener = monitor.subscribe { state ->
        logger.d { "breath - $state" }
        if (state.app.type == AppStateMonitor.State.StateType.FOREGROUND
            && state.network.isConnected
        ) {
            // The network type is read at event time, so the sync uses the connection type from
            // the state that triggered it.
            val networkType = state.network.connectionType
            logger.d { "State - foreground and connected" }
            CoroutineScope(dispatcher).launch {
                synchronize(networkType)
            }
        }
    }

    /**
     * atomic flag that prevents from the [synchronize] reentrancy.
     */
    private val syncing = AtomicBoolean(false)

    /**
     * Loads assets for the claimed rewards and saves the result under following conditions:
     * * current network connection type is not null;
     * * the previous synchronization is completed;
     * @param networkType type of current network connection.
     */
    suspend fun synchronize(networkType: NetworkType?) {
        logger.d { "synchronize" }
        // A null type returns before the flag is touched. Otherwise getAndSet claims the flag
        // atomically, and a second caller sees true and leaves.
        if (networkType == null || syncing.getAndSet(true)) {
            logger.d { "asyncSynchronize - busy or networkType = $networkType" }
            return
        }
        // The finally block clears the flag even when loading or saving throws, so a later state
        // can synchronize again.
        try {
            repository.saveRewards(assetLoader.transform(
                repository.getClaimedRewards().sortedWith(ReverseKeyComparator<Advertising>()))
            )
        } finally {
            logger.d { "synchronize - finish" }
            syncing.set(false)
        }
    }

    /**
     * Starts the monitor.
     */
    override fun onShown() {
        logger.d { "onShown" }
        monitor.start()
    }

    /**
     * Stops the monitor.
     */
    override fun onLoaded() {
        logger.d { "onLoaded" }
        monitor.stop()
    }

    /**
     * Unsubscribes from the monitor.
     */
    override fun onFailed() {
        logger.d { "onFailed" }
        // After this call, state changes no longer lead to synchronization from this manager.
        monitorListener.unsubscribe()
    }
}
