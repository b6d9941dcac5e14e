/*
 * Runs one suspend call: syncTrackers on the held SyncManager for the held NetworkType.
 */
package io.tormera.sdk

internal class AdRequestLambda (
    private val predicate: SyncManager,
    private val eventBus: NetworkType
) {
    suspend operator fun invoke() {
        predicate.syncTrackers(eventBus)
    }
}
