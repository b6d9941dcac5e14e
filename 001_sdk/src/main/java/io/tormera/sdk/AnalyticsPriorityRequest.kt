/*
 * Sends analytics batches to the priority endpoint, accepting every batch and retrying each
 * request with backoff.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

internal abstract class AnalyticsPriorityRequest(
        apiKey: String,
        repository: TrackerProvider,
        ioDispatcher: CoroutineDispatcher,
        internal val httpClient: RequestExecutor,
        private val logger: Logger) : BaseAnalyticsSender(apiKey, repository, logger, ioDispatcher) {

    override val endpoint: String = "https://api.sdk-backend.example/api/v1/analytics/priority/"

    override fun acceptsEvents(events: List<AnalyticsEvent>): Boolean {
        return true
    }

    /**
     * Allows 3 attempts, with the delay starting at 1000 ms and capped at 32000 ms. It returns the
     * response body text, or whatever retryWithBackoff yields, possibly null.
     */
    override suspend fun sendWithRetry(request: HttpRequest): String? {
        val attempts = 3
        val initialDelay = 1000L
        val maxDelay = 32000L

        return retryWithBackoff(httpClient,
            logger,
            attempts,
            initialDelay,
            maxDelay) {
            httpClient.execute(request).body.string()
        }
    }
}
