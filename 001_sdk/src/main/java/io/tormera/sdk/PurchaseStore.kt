/*
 * Keeps the persisted list of purchased items as a cache plus a queue of pending edit functions.
 * Add and remove calls queue an edit and launch a background drain, while getItems drains on the
 * calling thread, so it sees every edit queued before the call. Both kinds of drain run under one
 * lock, and storage is written only when the list changed.
 */
package io.tormera.sdk

import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PurchaseStore(
    private val storage: PurchaseStorage,
    ioDispatcher: CoroutineDispatcher
) : ItemsHolder {

    private val scope = CoroutineScope(ioDispatcher)
    private val lock = Any()
    private val pendingUpdates = ConcurrentLinkedQueue<(List<ItemModel>) -> List<ItemModel>>()
    private var cachedPurchases: List<ItemModel>? = null

    fun addPurchase(gameProductId: String, purchaseToken: String?) {
        enqueueUpdate { current ->
            val item = ItemModel(gameProductId, purchaseToken)
            // Duplicates are ignored, so adding the same product and token twice keeps one entry.
            if (current.contains(item)) current else current + item
        }
    }

    fun removePurchase(gameProductId: String, purchaseToken: String?) {
        enqueueUpdate { current ->
            current - ItemModel(gameProductId, purchaseToken)
        }
    }

    override fun getItems(): List<ItemModel> = synchronized(lock) { applyUpdates() }

    private fun enqueueUpdate(update: (List<ItemModel>) -> List<ItemModel>) {
        pendingUpdates.add(update)
        scope.launch {
            synchronized(lock) { applyUpdates() }
        }
    }

    // Drains the queued updates into the cached list and persists it when its content changed.
    private fun applyUpdates(): List<ItemModel> {
        // The first drain reads storage, and later drains reuse the cache.
        val original = cachedPurchases ?: storage.config.items
        var current = original
        while (true) {
            val op = pendingUpdates.poll() ?: break
            current = op(current)
        }
        if (current != original) {
            storage.config = AppConfig(items = current)
        }
        cachedPurchases = current
        return current
    }
}
