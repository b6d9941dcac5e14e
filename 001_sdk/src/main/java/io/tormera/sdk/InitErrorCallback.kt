/*
 * Handles a failed init attempt: it flags the attempt as failed, then, if its generation is still
 * current, installs its manager in MANIFEST_PENDING state and reports the error.
 */
package io.tormera.sdk

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

internal class InitErrorCallback(
    private val failed: AtomicBoolean,
    private val onError: (Throwable) -> Unit,
    private val adManager: AdManager,
    private val generationRef: Ref.IntRef
) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        failed.set(true)
        val owns = synchronized(TormeraAds.stateLock) {
            // Apply only if this attempt is still the current one
            if (generationRef.element != TormeraAds.generation) return@synchronized false
            TormeraAds.controller = adManager
            TormeraAds.state = TormeraAds.Companion.AdState.MANIFEST_PENDING
            true
        }
        // A stale attempt never reports the error; it only tears down its own manager.
        if (owns) onError(e) else adManager.tearDown()
    }
}
