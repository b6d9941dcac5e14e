package io.tormera.sdk

import java.util.concurrent.ConcurrentHashMap

internal class AdsCache : FilterableItemProvider, BatchSink {

    /**
     * Keyed by item id; storing an item whose id is already present replaces the earlier entry.
     */
    private val adsCache = ConcurrentHashMap<String, Advertising>()

    /**
     * Matches go into a new list, so callers never get a live view of the map.
     */
    override fun filter(predicate: (Advertising) -> Boolean): List<Advertising> =
        ArrayList<Advertising>().apply {
            adsCache.values.forEach { if (predicate(it)) add(it) }
        }

    // Removes the given items from the cache
    override fun removeItems(data: List<Advertising>) {
        data.forEach { adsCache.remove(it.id) }
    }

    override fun flush() {
        adsCache.clear()
    }

    override fun get(): List<Advertising> = adsCache.values.toList()

    /**
     * Stores the given list of Advertising items. The cast is unchecked; an argument that is not
     * a list of ads throws ClassCastException here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun accept(data: Any?) {
        (data as List<Advertising>).forEach { adsCache[it.id] = it }
    }
}
