package io.tormera.sdk

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Catches what a show coroutine throws. As with a failed initialize, the state goes back to IDLE
 * under `stateLock` before the failure is reported, so the next show is not refused.
 */
internal class ShowExceptionHandler(private val onError: ShowFailureHandler) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        synchronized(TormeraAds.stateLock) {
            TormeraAds.state = TormeraAds.Companion.AdState.IDLE
        }
        onError(exception)
    }
}
