package io.tormera.sdk

internal class ProcessRequestLambda(
    private val owner: SyncController,
    private val request: AdRequestData
) {

    /**
     * Suspends until the owner's synchronize returns for this request.
     */
    suspend fun run() {
        owner.synchronize(request)
    }
}
