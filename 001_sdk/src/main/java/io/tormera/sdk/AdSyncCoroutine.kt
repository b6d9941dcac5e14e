package io.tormera.sdk

internal class AdSyncCoroutine(
    private val manager: SyncManager,
    private val request: NetworkType,
) {
    /**
     * Each call runs one tracker sync of the uploader with the given network info.
     */
    suspend fun run() {
        manager.syncTrackers(request)
    }
}
