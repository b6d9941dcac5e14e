package io.tormera.sdk

class AdSyncCoroutine(
    private val manager: AdLoader,
    private val request: NetworkType,
) {
    /**
     * Each call runs one AdLoader sync with the given network info.
     */
    suspend fun run() {
        AdLoader.sync(manager, request)
    }
}
