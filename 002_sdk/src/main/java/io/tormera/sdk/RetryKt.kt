package io.tormera.sdk

import kotlinx.coroutines.delay

internal suspend inline fun <T> retryWithBackoff(
    requestExecutor: RequestExecutor,
    logger: Logger,
    maxRetries: Int,
    initialDelay: Long,
    maxDelay: Long,
    block: suspend (RequestExecutor) -> T
): T {
    var currentDelay = initialDelay

    repeat(maxRetries) { attempt ->
        try {
            return block(requestExecutor)
        } catch (e: AdException) {
            // Only AdException is retried, and the last attempt rethrows it. Waits double up to
            // maxDelay, e.g. 100, 200, 400, 500.
            if (attempt == maxRetries - 1) throw e

            delay(currentDelay)
            currentDelay = (currentDelay * 2).coerceAtMost(maxDelay)
        }
    }

    // Reached only when maxRetries <= 0.
    throw IllegalStateException("Unreachable code: retries exhausted without success.")
}
