/*
 * Runs and clears the controller's pending callback once invoked, or flags callbackPending if none
 * is stored yet.
 */
package io.tormera.sdk

internal class ManifestAppliedCallback(private val sdkController: SdkController) :
    () -> Unit {
    override fun invoke() {
        if (sdkController.pendingCallback.get() == null) {
            sdkController.callbackPending.set(true)
        } else {
            sdkController.pendingCallback.getAndSet(null)?.invoke()
        }
    }
}
