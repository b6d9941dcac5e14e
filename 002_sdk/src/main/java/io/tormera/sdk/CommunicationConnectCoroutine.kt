/*
 * Flushes the ad session's communication cache cleaner when invoked as a suspending call.
 */
package io.tormera.sdk

internal class CommunicationConnectCoroutine(
    private val adSession: TormeraAdViewModel
) {
    suspend operator fun invoke() {
        adSession.communication.cacheCleaner.flush()
    }
}
