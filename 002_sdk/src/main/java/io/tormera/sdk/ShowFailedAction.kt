/*
 * Builds a coroutine block that passes the error to onShowFailed with a null first argument.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope

internal fun showFailedAction(
    listener: ShowListener,
    error: ShowError
): suspend CoroutineScope.() -> Unit = {
    listener.onShowFailed(null, error)
}
