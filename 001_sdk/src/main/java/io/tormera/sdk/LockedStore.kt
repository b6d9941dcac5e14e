/*
 * Guards the stored server time sync with one lock; a write updates the cached general data and
 * then stores that data back in the holder.
 */
package io.tormera.sdk

internal class LockedStore(
    val storage: GeneralStorageHolder
) {
    val lock = Any()

    val cache: GeneralStorageData = storage.general

    fun read(): TimeSync? {
        return synchronized(lock) {
            cache.serverTimeSync
        }
    }

    fun write(state: TimeSync?) {
        synchronized(lock) {
            cache.serverTimeSync = state
            storage.general = cache
        }
    }
}
