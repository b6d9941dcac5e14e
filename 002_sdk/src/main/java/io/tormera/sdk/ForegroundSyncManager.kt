/*
 * Ties reward syncing to ad and app lifecycle events. The ad callbacks start, stop or unsubscribe
 * a BreathMonitor, and each foreground state that monitor emits launches a CacheLoadCoroutine for
 * this manager. performSync reads the claimed rewards, sorts them with TimestampComparator, passes
 * them through the processor and saves the result. An atomic flag lets only one sync run at a
 * time.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ForegroundSyncManager(
    private val monitor: BreathMonitor,
    private val repository: RewardStore,
    private val dataLoader: RewardProcessor,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) : AdCallbacks {

    /**
     * The subscription is made at construction, and onFailed is the only place that removes it.
     */
    private val callback = monitor.subscribe { state ->
        if (state.app.type == AppStateMonitor.State.StateType.FOREGROUND) {
            CoroutineScope(dispatcher).launch {
                CacheLoadCoroutine(this@ForegroundSyncManager).run()
            }
        }
    }

    private val running = AtomicBoolean(false)

    override fun onShown() {
        monitor.start()
    }

    override fun onLoaded() {
        monitor.stop()
    }

    override fun onFailed() {
        callback.unsubscribe()
    }

    suspend fun performSync() {
        // A caller that arrives while a sync is running returns at once instead of waiting for it.
        if (running.getAndSet(true)) {
            return
        }
        try {
            val rewards = repository.getClaimedRewards().sortedWith(TimestampComparator())
            val processed = dataLoader.process(rewards)
            repository.saveRewards(processed)
        } finally {
            // The flag is reset in finally, so an exception from loading, processing or saving
            // does not block later syncs.
            running.set(false)
        }
    }

}
