/*
 * Keeps an in-memory list of Reward items that mirrors a PendingItemStore, with reads and
 * replacements of that list guarded by a Mutex. Each write goes to the store first and then calls
 * refreshCache. That call reloads the whole list, or empties it and stops the store when config
 * turns storing or offline playback off. A subscription made at construction also triggers a
 * refresh on the IO dispatcher whenever the app is in the foreground with a connection.
 */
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
    val configProvider: ConfigProvider,
    val logger: Logger,
    val ioDispatcher: CoroutineDispatcher,
) {
    private val itemLock = Mutex()

    @Volatile
    private var cachedItems = emptyList<Reward>()

    /**
     * Returns a copy taken under the lock, so callers never share the list that a later refresh
     * replaces.
     */
    suspend fun snapshot(): List<Reward> {
        itemLock.withLock {
            return cachedItems.toList()
        }
    }

    suspend fun storeItem(item: Reward) {
        // Removes the item from the store, then reloads.
        repository.delete(item)
        refreshCache()
    }

    suspend fun storeItems(items: List<Reward>) {
        logger.d("delete - rewards = ${items.joinToString { it.id }}, ads = ${items.joinToString { it.advertising.id }}")
        repository.deleteAll(items)
        refreshCache()
    }


    suspend fun loadItem(item: Reward) {
        // If config turns storing off, nothing is inserted and no refresh happens.
        if (!isAllowed()) return
        repository.insert(item)
        refreshCache()
    }

    suspend fun preloadItems(items: List<Reward>) {
        logger.d("claim - rewards = ${items.joinToString { it.id }}")
        if (!isAllowed()) return
        for (item in items) {
            // Each item is flagged claimed before its insert, and saveMetrics receives the whole
            // list once the loop ends.
            item.claimed = true
            repository.insert(item)
        }
        adAssetCacheCleaner.saveMetrics(items)
        refreshCache()
    }

    /**
     * Storing rewards is allowed unless the manifest meta turns it off.
     */
    private fun isAllowed(): Boolean = configProvider.getConfig()?.claimRewardStoringEnabled ?: true

    var subscription: Subscription? = null

    /**
     * Every write path ends here and picks between a reload and a clear each time.
     */
    suspend fun refreshCache() {
        // Offline playback counts as enabled while no meta config is available.
        if (isAllowed() && (configProvider.getConfig()?.playbackOfflineEnabled ?: true)) {
            fetchItems()
        } else {
            clear()
        }
    }


    private suspend fun fetchItems(): Boolean {
        val list =
            itemLock.withLock {
                // A null result from loadAll becomes an empty list, so the cache is never null.
                val loaded = repository.loadAll().orEmpty()
                cachedItems = loaded
                loaded
            }
        // Callers ignore this result: it is true only when the store returned items.
        return list.isNotEmpty()
    }


    private suspend fun clear() {
        itemLock.withLock {
            cachedItems = emptyList()
        }
        // Stopping the store happens after the lock is released.
        repository.stop()
    }

    init {
        subscription =
            monitor.subscribe {
                logger.d { "breath - $it" }
                // Back in the foreground with a connection: rebuild the cache.
                if (it.app.type == AppStateMonitor.State.StateType.FOREGROUND &&
                    it.network.isConnected
                ) {
                    // Each qualifying event starts its own coroutine in a fresh scope, so its
                    // refresh runs apart from any caller.
                    CoroutineScope(ioDispatcher).launch {
                        refreshCache()
                    }
                }
            }
        monitor.start()
    }
}
