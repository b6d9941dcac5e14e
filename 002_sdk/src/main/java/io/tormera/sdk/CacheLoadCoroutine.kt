/*
 * Wraps a sync manager so its suspending sync runs as one call.
 */
package io.tormera.sdk

class CacheLoadCoroutine(val loader: ForegroundSyncManager) {

    suspend fun run() {
        loader.performSync()
    }
}
