package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ItemCache(
    monitor: BreathMonitor,
    val repository: PendingItemStore,
    val adAssetCacheCleaner: EventBatchSaver,
    val configProvider: MetaConfigReader,
    val logger: Logger,
    val ioDispatcher: CoroutineDispatcher,
) {
    private val itemLock = Mutex()

    @Volatile
    private var cachedItems = emptyList<Reward>()

    suspend fun snapshot(): List<Reward> {
        itemLock.withLock {
            return cachedItems.toList()
        }
    }

    suspend fun storeItem(item: Reward) {
        repository.delete(item)
        refreshCache()
    }

    suspend fun storeItems(items: List<Reward>) {
        items.joinToString { it.rewardId }
        items.joinToString { it.advertising.describe() }
        repository.deleteAll(items)
        refreshCache()
    }


    suspend fun loadItem(item: Reward) {
        if (!configProvider.isAllowed()) return
        repository.insert(item)
        refreshCache()
    }

    suspend fun preloadItems(items: List<Reward>) {
        items.joinToString { it.rewardId }
        if (!configProvider.isAllowed()) return
        for (item in items) {
            // Items are flagged before insertion so the stored copies carry the flag.
            item.claimed = true
            repository.insert(item)
        }
        adAssetCacheCleaner.saveMetrics(items)
        refreshCache()
    }

    private var stateSubscription: Subscription? = null

    /**
     * Memory and repository are only kept when access is allowed and offline playback is on;
     * otherwise both are emptied, not just the in-memory list.
     */
    private suspend fun refreshCache() {
        // Offline playback counts as enabled while no meta config is available.
        if (configProvider.isAllowed() && (configProvider.meta?.playbackOfflineEnabled ?: true)) {
            fetchItems()
        } else {
            clear()
        }
    }


    private suspend fun fetchItems(): Boolean {
        val list =
            itemLock.withLock {
                // Loading happens while the lock is held, so snapshot() waits for the new list
                // instead of reading a half-finished refresh.
                val loaded = repository.loadAll()
                cachedItems = loaded
                loaded
            }
        return list.isNotEmpty()
    }


    private suspend fun clear() {
        itemLock.withLock {
            cachedItems = emptyList()
        }
        // Purge runs after the lock is released, so readers may see an empty list before the
        // repository is cleared.
        repository.purge()
    }

    init {
        stateSubscription =
            monitor.observeState {
                logger.d { "breath - $it" }
                // Back in the foreground with a connection: rebuild the cache.
                if (it.app.type == AppStateMonitor.State2.StateType.FOREGROUND &&
                    it.network.isConnected
                ) {
                    // The observer callback cannot suspend, so every foreground-and-connected
                    // event launches its own refresh on ioDispatcher.
                    CoroutineScope(ioDispatcher).launch {
                        refreshCache()
                    }
                }
            }
        monitor.start()
    }
}
