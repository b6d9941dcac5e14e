package io.tormera.sdk

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes the continuation only if it has not completed yet, so that a second
 * resume does not end in `java.lang.IllegalStateException: Already resumed`.
 */
fun <T> CancellableContinuation<T>.resumeSafely(value: T) {
    try {
        // isCompleted is also true after cancellation, so a cancelled continuation is never
        // resumed.
        if (isCompleted) return
        resume(value)
    } catch (e: IllegalStateException) {
        // Defensive - should not reach here after the isCompleted guard above,
        // but if another thread completed the continuation between the check
        // and the resume call, swallow rather than crash.
    }
}
