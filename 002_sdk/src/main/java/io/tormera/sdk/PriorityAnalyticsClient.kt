/*
 * Event sender bound to the priority analytics endpoint that accepts every batch.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

internal abstract class PriorityAnalyticsClient(
    apiKey: String,
    repository: AdShowProvider,
    ioDispatcher: CoroutineDispatcher,
    internal val httpClient: RequestExecutor,
    private val logger: SdkLogger
) : AbstractEventSender(apiKey, repository, logger, ioDispatcher) {

    override val endpoint: String = "https://api.prod.sdkvendor.example/api/v1/analytics/priority/"

    override fun canSend(events: List<AnalyticEvent>): Boolean = true

    /**
     * Returns the response body as a string, with the request wrapped in retryWithBackoff using
     * the arguments 3, 1000 and 32000.
     */
    override suspend fun sendRequest(request: HttpRequest): String =
        retryWithBackoff(httpClient, logger, 3, 1000L, 32000L) {
            httpClient.execute(request).body.string()
        }
}
