/*
 * Analytics client that reports HIGHEST priority and otherwise hands all constructor arguments to
 * PriorityAnalyticsClient.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

internal class PrioritizedApiRequest(
    apiKey: String,
    repository: AdShowProvider,
    httpClient: RequestExecutor,
    logger: Logger,
    ioDispatcher: CoroutineDispatcher,
) : PriorityAnalyticsClient(apiKey, repository, ioDispatcher, httpClient, logger) {
    override val priority: EventPriority = EventPriority.HIGHEST
}
