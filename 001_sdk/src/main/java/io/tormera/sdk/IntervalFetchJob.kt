/*
 * Waits out the remaining throttle window, then clears the scheduler's retry job and asks it to
 * fetch again if needed.
 */
package io.tormera.sdk

import kotlinx.coroutines.delay

internal class IntervalFetchJob(
    private val delayMillis: Long,
    private val scheduler: AsyncFetchScheduler,
) {

    suspend fun run() {
        delay(delayMillis)
        // Clearing the job first lets a still-throttled check inside requestFetchIfNeeded schedule
        // a new retry job.
        synchronized(scheduler.stateLock) { scheduler.intervalJob = null }
        scheduler.requestFetchIfNeeded()
    }
}
