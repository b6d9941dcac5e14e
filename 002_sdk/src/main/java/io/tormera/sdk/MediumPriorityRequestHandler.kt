/*
 * Ties the shared priority analytics client to medium priority, passing every constructor
 * dependency through to the base class unchanged.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

internal class MediumPriorityRequestHandler(
    apiKey: String,
    repository: SegmentRepository,
    httpClient: NetworkClient,
    logger: Logger,
    ioDispatcher: CoroutineDispatcher,
) : PriorityAnalyticsClient(
    apiKey = apiKey,
    repository = repository,
    ioDispatcher = ioDispatcher,
    httpClient = httpClient,
    logger = logger,
) {
    /**
     * Selects which event priority this client serves.
     */
    override val priority: EventPriority = EventPriority.MEDIUM
}
