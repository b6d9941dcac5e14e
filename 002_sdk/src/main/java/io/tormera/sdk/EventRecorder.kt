/*
 * Stores ad events as database rows and reads them back as AdvertisingEvent objects. Recording
 * starts in show, which unpacks an Ad into showDetailed. showDetailed resolves the tracker ids,
 * builds a string parameter map and writes one row per tracker on the IO dispatcher. Readers call
 * schedule to hear of new rows, loadItems to fetch them and deleteKeys to hand ids back to the
 * database in chunks. stop flushes the database in the background.
 */
package io.tormera.sdk

import android.content.Context
import io.tormera.sdk.internal.storage.database.StorableAdvertisingEvent
import java.util.Date
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EventRecorder(
    private val context: Context,
    private val database: BaseDao<StorableAdvertisingEvent>,
    private val idProvider: SdkComponents2,
    private val enricher: AnalyticsParamsProvider,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher,
) : SdkCallbacks {

    override suspend fun loadItems(): List<AdvertisingEvent> {
        logger.debug { "loadEvents" }
        // A null result from loadAll gives an empty list. A row whose stored eventType matches no
        // AdEventType lowercaseName is dropped instead of failing the whole load.
        return database.loadAll().orEmpty().mapNotNull { stored ->
            val eventType = AdEventType.entries.firstOrNull { it.lowercaseName == stored.eventType } ?: return@mapNotNull null
            // The stored epoch milliseconds are turned back into an ISO 8601 string here.
            AdvertisingEvent(
                id = stored.id,
                adId = stored.adId,
                timestamp = Date(stored.timestamp).formatIso8601(),
                eventType = eventType,
                tracker = stored.tracker,
                payload = stored.payload,
                sessionId = stored.sessionId,
                cookieId = stored.cookieId,
            )
        }
    }

    /**
     * Returns as soon as the write is launched, so the caller has nothing to await.
     */
    override fun showDetailed(
        event: AdEventType,
        adType: AdType,
        advertising: Advertising,
        objectId: String,
        adFlowSource: AdFlowSource,
        segmentControlState: SegmentControlState?,
        connectivity: NetworkStatus?,
        placement: ClickSource?,
        extras: Map<String, Any>?,
    ) {
        logger.debug { "sEvent = $event, creativeId = ${advertising.id}" }

        // Taken once, before the background hop, so every row and the params timestamp share the
        // same instant.
        val timestamp = Date()

        val trackers = EventIdResolver.resolveEventIds(advertising, event)
        // An event with no resolved tracker ids writes nothing at all.
        if (trackers.isEmpty()) {
            logger.debug { "sEvent = $event, no trackers found, skipped saving" }
            return
        }

        // A fresh scope is made for each call and is tied to no lifecycle, so the write is not
        // cancelled along with the caller.
        CoroutineScope(ioDispatcher).launch {

            // These ids are read inside the coroutine, so they are the ones current when the write
            // runs, not when show was called.
            val sessionId = idProvider.session.uuid
            val cookieId = idProvider.cookie.id

            // Extras are flattened with toString, so an entry count=3 becomes "3" in the JSON
            // payload.
            val extrasMap = extras?.mapValues { it.value.toString() } ?: emptyMap()
            // With map addition, later keys win: enricher params override tracker_type, isp and
            // city, and extras override both. For example, an extras entry city=Paris replaces the
            // "None" default.
            val params = mapOf(
                "tracker_type" to event.lowercaseName,
                "isp" to "None",
                "city" to "None",
            ) + enricher.buildEventParams(context, adType, advertising, objectId, adFlowSource, segmentControlState, connectivity, placement, null, timestamp.formatIso8601(), null) + extrasMap

            logger.debug { "sEvent = $event, saving events" }
            // One row per tracker; each gets its own UUID but shares the same timestamp, payload
            // and ids. Observers (the tracker sync) hear of the new rows.
            database.publishAsync(
                trackers.map { trackerId ->
                    StorableAdvertisingEvent(
                        id = UuidGenerator.INSTANCE.generateUuid().toString(),
                        adId = advertising.id,
                        timestamp = timestamp.time,
                        eventType = event.lowercaseName,
                        tracker = trackerId,
                        payload = SdkSingletons.gson.toJson(params),
                        sessionId = sessionId,
                        cookieId = cookieId,
                    )
                }.toTypedArray(),
            )
        }
    }

    /**
     * Copies the Ad's type, advertising, objectId, flow source, segment state and extras into
     * showDetailed.
     */
    override fun show(event: AdEventType, ad: Ad, connectivity: NetworkStatus?, placement: ClickSource?) {
        showDetailed(
            event = event,
            adType = ad.type,
            advertising = ad.advertising,
            objectId = ad.objectId,
            adFlowSource = ad.adFlowSource,
            segmentControlState = ad.segmentControlState,
            connectivity = connectivity,
            placement = placement,
            extras = ad.extras,
        )
    }

    override suspend fun deleteKeys(keys: List<String>) {
        logger.debug { "deleteEvents - ids = $keys" }
        // The whole key list goes to the database's chunked call unchanged.
        database.sendInChunks(keys)
    }

    override fun schedule(changed: () -> Unit): BlockHolder {
        logger.debug { "startPeriodicCheck" }
        // The caller owns the returned holder and must run its block to stop observing.
        return database.observe(StorableAdvertisingEvent::class.java, changed)
    }

    override fun stop() {
        logger.debug { "stopPeriodicCheck" }

        // The flush runs in its own IO scope, so stop returns before the flush completes.
        CoroutineScope(ioDispatcher).launch {
            logger.debug { "flushes events records" }
            database.flush()
        }
    }

}
