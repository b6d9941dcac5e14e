/*
 * Handles click trackers whose URL host contains "adjust", acting as a MacroResolver. launch keeps
 * only those events and sends each one concurrently in its own async on dispatcher. Before
 * sending, it fills the placeholders with the advertising key, the Android id and a click id taken
 * from the event payload. A successful send deletes the event's key from the repository config.
 * The returned Job completes when every send has finished; a null result means there was nothing
 * to send.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class AdjustClickTracker(
    private val idProvider: SdkComponents2,
    private val httpClient: RequestExecutor,
    private val repository: AdRepository,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher
) : MacroResolver {

    override fun isSupported(url: String): Boolean {
        return urlHostContains(url, "adjust")
    }

    override fun getMacros(objectId: String): Map<String, String> {
        // For objectId "42" this yields "adjust_external_click_id%3Dplaygap_42", where %3D is the
        // URL-encoded "=".
        return mapOf("referrer" to "adjust_external_click_id%3Dplaygap_$objectId")
    }

    override suspend fun launch(items: List<AdvertisingEvent>): Job? {
        logger.d { "launch" }
        val adjustTrackers =
            items.filter { urlHostContains(it.tracker, "adjust") }
        if (adjustTrackers.isEmpty()) {
            logger.d { "No tracker found" }
            return null
        }
        // The sends run in a new scope and the Job is returned at once. A caller that needs
        // completion must join it.
        return CoroutineScope(dispatcher).launch {
            logger.d { "Tracker launching" }
            val jobs = adjustTrackers.map { item ->
                async(dispatcher) {
                    logger.d { "Send tracker: ${item.id}" }
                    val gaid = idProvider.advertising.key
                    val androidId = idProvider.android.androidId
                    // If the payload is not valid JSON or has no event_object_id, clickId falls
                    // back to an empty string.
                    val clickId = try {
                        JSONObject(item.payload).getString("event_object_id")
                    } catch (e: Exception) {
                        ""
                    }

                    // {gaid} and {adv_id} both receive the same advertising key.
                    val macros = mapOf(
                        "{gaid}" to gaid,
                        "{adv_id}" to gaid,
                        "{click_id}" to clickId,
                        "{android_id}" to androidId
                    )

                    val trackerWithId = replaceMacros(item.tracker, macros)
                    try {
                        val request = ApiRequest(trackerWithId).toRequest()
                        httpClient.execute(request)
                        logger.d { "Tracker sent: ${item.id}" }
                        // The key is deleted only after execute returns without throwing. Failed
                        // sends leave it in place.
                        repository.getConfig().deleteKeys(listOf(item.id))
                    } catch (e: Exception) {
                        // Failures are only logged here, so the item's key stays stored and the
                        // other sends continue.
                        logger.d { "Error sending tracker ${item.id}: $e" }
                    }
                    Unit
                }
            }
            // The "Tracker finished" message is logged only after every async send has completed.
            jobs.awaitAll()
            logger.d { "Tracker finished" }
        }
    }

    companion object {
        const val TAG: String = "AdjustClickTracker"
    }
}
