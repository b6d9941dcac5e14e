/*
 * Fans one batch of events out to every child MacroResolver on the given dispatcher, inside a
 * single parent job that waits for all child jobs. Acting as a resolver itself, it offers no
 * macros and supports no URL.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal class TrackerGroup(
    val trackers: List<MacroResolver>,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) : MacroResolver {

    override suspend fun launch(events: List<AdvertisingEvent>): Job? {
        logger.debug { "Batching events: $events" }
        return CoroutineScope(dispatcher).launch {
            logger.debug { "Sending events" }
            // A child that returns null has started no work and is left out of the join.
            trackers.mapNotNull { tracker ->
                tracker.launch(events)
            }.joinAll()
            logger.debug { "Finished sending ${events.size} events " }
        }
    }

    override fun getMacros(objectId: String): Map<String, String> = emptyMap()
    override fun isSupported(url: String): Boolean = false
}
