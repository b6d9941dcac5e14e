/*
 * Calls onExceeded on every call whose y is above 30 and ignores the returned Job.
 */
package io.tormera.sdk

import kotlinx.coroutines.Job

internal class ScrollThresholdListener(
    private val onExceeded: () -> Job,
) : (Float) -> Unit {
    override fun invoke(y: Float) {
        if (y > 30f) onExceeded()
    }
}
