/*
 * Configures the shared priority analytics client to handle medium-priority events and forwards
 * all of its dependencies to it.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

internal class MediumPriorityClient(
    apiKey: String,
    repository: AdShowProvider,
    httpClient: RequestExecutor,
    logger: Logger,
    ioDispatcher: CoroutineDispatcher,
) : PriorityAnalyticsClient(
    apiKey = apiKey,
    repository = repository,
    httpClient = httpClient,
    logger = logger,
    ioDispatcher = ioDispatcher,
) {
    /**
     * This is fixed per instance, because the base class receives no priority through its
     * constructor.
     */
    override val priority: EventPriority = EventPriority.MEDIUM
}
