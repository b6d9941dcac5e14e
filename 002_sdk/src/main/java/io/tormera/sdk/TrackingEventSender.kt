/*
 * Sends tracker pings for advertising events whose URL host does not contain tormera.io, appsflyer
 * or adjust. launch filters the events, then runs one async request per event, filling in device
 * and ID macros first. A request that succeeds removes that event's key from the repository
 * config. Failures are ignored for each event on its own.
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

internal class TrackingEventSender(
    private val idProvider: SdkComponents2,
    private val httpClient: RequestExecutor,
    private val repository: AdRepository,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher
) : MacroResolver {

    override suspend fun launch(events: List<AdvertisingEvent>): Job? {
        // A tracker that makes isSupported throw counts as unsupported and is dropped.
        val supported = events.filter {
            try {
                isSupported(it.tracker)
            } catch (_: Exception) {
                false
            }
        }
        // The caller gets null, not a Job, when there is nothing to send.
        if (supported.isEmpty()) return null

        // A new scope is used, so the returned Job is not a child of the caller's coroutine.
        return CoroutineScope(dispatcher).launch {
            supported.map { event ->
                async(dispatcher) {
                    val gaid = idProvider.advertising.key
                    val androidId = idProvider.android.androidId
                    // A payload that is missing, not JSON, or lacks event_object_id gives an empty
                    // click_id.
                    val payloadIdentifier = try {
                        JSONObject(event.payload).getString("event_object_id")
                    } catch (_: Exception) {
                        ""
                    }

                    val extraMacros = mapOf(
                        "{device_model}" to DeviceInfo.model,
                        "{os_version}" to Build.VERSION.RELEASE.toString(),
                        "{gaid}" to gaid,
                        "{click_id}" to payloadIdentifier,
                        "{android_id}" to androidId
                    )
                    val resolvedUrl = replaceMacros(event.tracker, extraMacros)

                    try {
                        val request = ApiRequest(resolvedUrl).toRequest()
                        httpClient.execute(request)
                        // The key is deleted only after execute returns, so an event whose request
                        // throws stays in storage.
                        repository.getConfig().deleteKeys(listOf(event.id))
                    } catch (_: Exception) {
                    }
                }
            }.awaitAll()
        }
    }

    /**
     * There are no object-specific macros; only the map built in launch is substituted.
     */
    override fun getMacros(objectId: String): Map<String, String> = emptyMap()

    /**
     * Matching is by host substring, so a tracker whose host contains adjust is rejected.
     */
    override fun isSupported(url: String): Boolean =
        !url.urlHostContains("tormera.io") &&
                !url.urlHostContains("appsflyer") &&
                !url.urlHostContains("adjust")
}
