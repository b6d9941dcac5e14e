/*
 * A coroutine exception handler that sets `TormeraAds.state` to IDLE under `stateLock` before it
 * calls `onError`. So the state already reads IDLE when the callback runs.
 */
package io.tormera.sdk

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class InitExceptionHandler(key: CoroutineExceptionHandler.Key, private val onError: (Throwable) -> Unit) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(ctx: CoroutineContext, throwable: Throwable) {
        synchronized(TormeraAds.stateLock) {
            TormeraAds.state = TormeraAds.Companion.AdState.IDLE
        }
        onError(throwable)
    }
}
