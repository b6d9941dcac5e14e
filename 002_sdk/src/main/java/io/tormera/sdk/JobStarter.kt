package io.tormera.sdk

import kotlinx.coroutines.Job

/**
 * Starts the given coroutine job when invoked.
 *
 * @param job The coroutine job to start.
 */
internal class JobStarter(private val job: Job) : () -> Unit {
    /**
     * Job.start() only starts a job once, so later invocations have no effect.
     */
    override fun invoke() {
        job.start()
    }
}
