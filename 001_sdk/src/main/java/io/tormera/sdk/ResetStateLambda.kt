/*
 * Clears the fetch-in-progress flag, then asks the scheduler to fetch again if needed.
 */
package io.tormera.sdk

internal class ResetStateLambda(val manager: AsyncFetchScheduler) : () -> Unit {
    override fun invoke() {
        manager.fetchInProgress.set(false)
        manager.requestFetchIfNeeded()
    }
}
