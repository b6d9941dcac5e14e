/*
 * Holds server time sync in a general-storage snapshot taken at construction; a lock guards
 * access, and each store writes the snapshot back.
 */
package io.tormera.sdk

class CachedStore(private val storage: GeneralStorageHolder) {
    private val lock = Any()
    private val cache: GeneralStorageData = storage.general

    fun load(): TimeSync? {
        synchronized(lock) {
            return cache.serverTimeSync
        }
    }

    fun store(timeSync: TimeSync?) {
        synchronized(lock) {
            cache.serverTimeSync = timeSync
            storage.general = cache
        }
    }
}
