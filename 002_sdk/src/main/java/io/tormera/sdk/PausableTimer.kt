/*
 * Counts down a delay that can be paused and resumed, then calls completion on the main
 * dispatcher. start waits out the remaining time on the IO dispatcher, and pause cancels that wait
 * and banks the elapsed time. State changes share one lock, and a generation counter discards runs
 * that a pause has made stale.
 */
package io.tormera.sdk

import android.os.SystemClock
import androidx.annotation.MainThread
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PausableTimer constructor(
    delayMillis: Long,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() },
    @MainThread private val completion: suspend () -> Unit,
) {

    // One millisecond is added. Once accumulatedMillis reaches this value, the timer counts as
    // finished and start does nothing.
    val delayMillis: Long = delayMillis + 1;
    private val lock = Any()

    @Volatile
    var accumulatedMillis: Long = 0
        private set
    private var startedAtMillis: Long = 0
    private var job: Job? = null
    private var generation = 0

    fun start() {
        synchronized(lock) {
            if (job != null || accumulatedMillis >= delayMillis) return
            generation++
            val gen = generation
            // For example, with a delay of 1001 and a pause after 400 ms, a later start waits 601
            // ms.
            val remaining = delayMillis - accumulatedMillis

            startedAtMillis = elapsedRealtime()

            job = CoroutineScope(ioDispatcher).launch {
                delay(remaining)
                withContext(mainDispatcher) {
                    // A pause or restart since launch bumps the generation and invalidates this run
                    val shouldComplete = synchronized(lock) {
                        if (generation != gen) return@synchronized false
                        job = null
                        accumulatedMillis = delayMillis
                        true
                    }
                    if (shouldComplete) completion.invoke()
                }
            }
        }
    }

    fun pause() {
        synchronized(lock) {
            val activeJob = job ?: return
            generation++
            activeJob.cancel()
            job = null
            // Banks the time run since the matching start, which a later start subtracts from the
            // delay.
            accumulatedMillis += elapsedRealtime() - startedAtMillis
        }
    }
}
