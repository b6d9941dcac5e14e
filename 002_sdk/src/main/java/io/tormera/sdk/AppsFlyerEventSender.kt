/*
 * Sends AppsFlyer tracker requests for ad events and acts as a MacroResolver for tracker URLs that
 * pass the "appsflyer" host check. launch filters a batch down to matching trackers, then starts
 * one coroutine on a fresh scope that sends one concurrent request per event. Each request fills
 * the tracker URL's placeholders with device and id values before going through RequestExecutor.
 * An event is deleted from the repository only after its request succeeds.
 */
package io.tormera.sdk

import android.os.Build
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class AppsFlyerEventSender(
    private val idProvider: SdkComponents2,
    private val httpClient: RequestExecutor,
    private val repository: AdRepository,
    private val logger: SdkLogger,
    private val dispatcher: CoroutineDispatcher
) : MacroResolver {

    private val host = "appsflyer"

    override fun isSupported(url: String): Boolean =
        urlHostContains(url, host)

    /**
     * The value is URL-encoded: objectId "42" gives "af_ref%3Dexamplesdk_int_42", which decodes to
     * "af_ref=examplesdk_int_42".
     */
    override fun getMacros(objectId: String): Map<String, String> =
        mapOf("referrer" to "af_ref%3Dexamplesdk_int_$objectId")

    override suspend fun launch(events: List<AdvertisingEvent>): Job? {
        logger.d { "[AppsFlyerEventSender] send() called with ${events.size} events" }
        val filtered = events.filter { urlHostContains(it.tracker, host) }
        if (filtered.isEmpty()) {
            logger.d { "[AppsFlyerEventSender] No AppsFlyer events after filtering" }
            return null
        }
        // A new scope is made per call, so the caller waits on or cancels the work through the
        // returned Job; null means nothing matched.
        return CoroutineScope(dispatcher).launch {
            logger.d { "[AppsFlyerEventSender] Launching dispatch coroutine for ${filtered.size} events" }
            val deferreds = filtered.map { event ->
                async(dispatcher) {
                    logger.d { "[AppsFlyerEventSender] Sending event — eventId=${event.id}" }

                    val gaid = idProvider.advertising.key
                    val androidId = idProvider.android.androidId
                    // Invalid JSON or a missing key throws, and either case falls back to an empty
                    // click id, so the request is still sent.
                    val clickId = try {
                        JSONObject(event.payload).getString("event_object_id")
                    } catch (e: Exception) {
                        ""
                    }

                    val values = mapOf(
                        "{device_model}" to DeviceInfo.model,
                        "{os_version}" to Build.VERSION.RELEASE.toString(),
                        "{gaid}" to gaid,
                        "{adv_id}" to gaid,
                        "{click_id}" to clickId,
                        "{android_id}" to androidId
                    )

                    val urlString = this@AppsFlyerEventSender.replaceMacros(event.tracker, values)

                    try {
                        val request = ApiRequest(urlString).toRequest()
                        httpClient.execute(request)
                    } catch (e: Exception) {
                        logger.e(e) { "[AppsFlyerEventSender] Network error — eventId=${event.id}" }
                        // Leaves only this event's async block and skips deletion, so an event
                        // whose request failed stays stored.
                        return@async
                    }

                    try {
                        logger.d { "[AppsFlyerEventSender] Event sent — eventId=${event.id}" }
                        repository.config.deleteKeys(listOf(event.id))
                    } catch (e: Exception) {
                        logger.e(e) { "[AppsFlyerEventSender] Failed to delete event from queue — eventId=${event.id}" }
                    }
                }
            }
            // Each block catches its own network and delete errors, so the completion log runs
            // once every event has finished.
            deferreds.awaitAll()
            logger.d { "[AppsFlyerEventSender] All AppsFlyer events dispatched" }
        }
    }
}
