/*
 * Restarts the manifest synchronizer's polling job under its polling lock when one exists, then
 * runs and clears a pending callback, or marks one as scheduled when none is waiting.
 */
package io.tormera.sdk

internal class CancelSyncAction(
    private val owner: AdManager,
) : () -> Unit {
    override fun invoke() {
        val scheduler = owner.manifestSynchronizer
        synchronized(scheduler.pollingLock) {
            scheduler.pollingJob?.let { existing ->
                existing.cancel()
                scheduler.pollingJob = scheduler.startPolling()
            }
        }
        if (owner.pendingCallback.get() == null) {
            owner.callbackScheduled.set(true)
        } else {
            owner.pendingCallback.getAndSet(null)?.invoke()
        }
    }
}
