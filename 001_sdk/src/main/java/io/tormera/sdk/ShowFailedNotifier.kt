/*
 * Reports the stored error to onShowFailed, passing null as the first argument.
 */
package io.tormera.sdk

class ShowFailedNotifier(
    private val listener: ShowListener,
    private val error: ShowError
) {
    suspend fun notifyFailed() {
        listener.onShowFailed(null, error)
    }
}
