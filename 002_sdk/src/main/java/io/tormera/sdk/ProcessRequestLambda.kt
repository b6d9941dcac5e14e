/*
 * Defers a call to the owner's synchronize with a stored, possibly null, network type.
 */
package io.tormera.sdk

internal class ProcessRequestLambda(
    private val owner: SyncController,
    private val request: NetworkType?
) {

    suspend fun run() {
        owner.synchronize(request)
    }
}
