package io.tormera.sdk

import java.util.concurrent.ConcurrentHashMap

/**
 * Thread-safe cache for ads backed by a [ConcurrentHashMap].
 *
 * Reads return a snapshot sorted descending by priority rank.
 * When ranks are equal, ads are ordered by ascending id.
 */
class AdCacheStore : AdCache, CacheUpdater {
    // First: by priority rank (descending)
    // Second: by id (ascending)
    private class PriorityComparator : Comparator<AdData> {
        override fun compare(o1: AdData, o2: AdData): Int {
            // Arguments are swapped so higher ranks sort first; ranks 1, 3, 2 come out 3, 2, 1.
            return compareValues(o2.priority.rank, o1.priority.rank)
        }
    }
    private class TieBreakComparator(private val priorityComparator: Comparator<AdData>) :
        Comparator<AdData> {
        override fun compare(o1: AdData, o2: AdData): Int {
            val primary = priorityComparator.compare(o1, o2)
            // Equal ranks fall back to id order, so every read returns the same sequence.
            if (primary != 0) return primary
            return compareValues(o1.id, o2.id) // Tie-breaker
        }
    }

    /**
     * Keyed by id, so restoring an ad whose id is already cached replaces it rather than adding a
     * duplicate.
     */
    private val adsCache = ConcurrentHashMap<String, AdData>()
    private val comparator = TieBreakComparator(PriorityComparator())

    override fun filterItems(predicate: (AdData) -> Boolean): List<AdData> {
        return adsCache.values
            .filter(predicate)
            .sortedWith(comparator)
    }

    override fun onItemsLoaded(data: List<AdData>) {
        data.forEach { adsCache.remove(it.id) }
    }

    override fun clear() {
        adsCache.clear()
    }

    override fun get(): List<AdData> {
        return adsCache.values
            .sortedWith(comparator)
    }

    @Suppress("UNCHECKED_CAST")
    override fun restoreAds(data: Any) {
        // The cast is unchecked; an argument that is not a List throws ClassCastException here.
        for (ad in data as List<AdData>) {
            val id = ad.id
            adsCache[id] = ad
        }
    }
}
