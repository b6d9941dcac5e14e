package io.tormera.sdk

import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/**
 * Abstract implementation of the event sender for handling analytics events.
 */
abstract class AbstractEventSender(
    private val apiKey: String,
    private val repository: AdShowProvider,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher,
) : EventBatchHandler {

    /**
     * An analytics event as it is sent to the server.
     */
    class Event(
        @SerializedName("id") private val id: String,
        @SerializedName("event_type") private val eventType: String,
        @SerializedName("timestamp") private val timestamp: String,
        @SerializedName("session_id") private val sessionId: String,
        @SerializedName("cookie_id") private val cookieId: String,
        @SerializedName("payload") private val payload: Any
    )

    /**
     * The endpoint URL for sending analytics events.
     */
    abstract val endpoint: String

    /**
     * The priority level of events this sender handles.
     */
    abstract val priority: EventPriority

    /**
     * Determines whether the given events may be sent.
     */
    abstract fun canSend(events: List<AnalyticEvent>): Boolean

    /**
     * Sends an HTTP request and returns the response.
     * @throws AdException if the request fails.
     */
    @Throws(AdException::class)
    abstract suspend fun sendRequest(request: HttpRequest): String?

    /**
     * Handles a list of analytics events, sending them in batches if conditions are met.
     */
    override suspend fun handleEvents(events: List<AnalyticEvent>) {
        sendBatches(events)
    }

    /**
     * Sends analytics events in batches, filtering by priority and splitting by batch size.
     */
    private suspend fun sendBatches(events: List<AnalyticEvent>) {
        // canSend sees the whole list, before filtering, so one refusal skips every priority.
        if (!canSend(events)) {
            return
        }

        // Events of other priorities are ignored here and left to the sender for that priority.
        val eventsToSend = events.filter { it.priority == priority }

        try {
            withContext(ioDispatcher) {
                // Batches run concurrently, e.g. 450 events become batches of 200, 200 and 50.
                eventsToSend.chunked(MAX_EVENT_BATCH_SIZE)
                    .map { eventsChunk ->
                        async(ioDispatcher) {
                            // A throwing batch is caught here, so awaitAll still waits for the
                            // rest.
                            try {
                                val eventIds = eventsChunk.map { it.id }

                                val request = buildRequest(eventsChunk)
                                sendRequest(request)
                                // Ids are discarded only after sendRequest returns without
                                // throwing, so a failed batch keeps its ids.
                                val adSession = repository.getAdSession()
                                adSession.removeSessions(eventIds)
                            } catch (e: Exception) {
                                // A failed batch does not stop the other batches.
                            }
                        }
                    }
                    .awaitAll()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.e(e) { "track - exception = ${e.message}" }
        }
    }

    /**
     * Builds an HTTP request for a batch of analytics events.
     */
    private fun buildRequest(events: List<AnalyticEvent>): HttpRequest {
        // Event types are sent lowercased, and the payload is parsed into a generic object so Gson
        // writes it as nested JSON.
        val eventsToSend = events.map {
            Event(
                it.id,
                it.name.lowercase(),
                it.timestamp,
                it.sessionId,
                it.cookieId,
                SdkSingletons.gson.fromJson(it.payload, Any::class.java)
            )
        }

        val headers = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "apiKey" to apiKey
        )

        // Events travel in the body, so no query parameters are passed.
        val apiRequest = ApiRequest(endpoint, emptyMap(), headers, eventsToSend)
        return apiRequest.toRequest()
    }

    companion object {
        /**
         * Maximum number of events to send in a single batch.
         */
        private const val MAX_EVENT_BATCH_SIZE = 200
    }
}
