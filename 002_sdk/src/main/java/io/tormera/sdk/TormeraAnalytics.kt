/*
 * Sends app-reported analytics events to the current ad session, but only when a cached config
 * exists, its meta does not turn external analytics off, and the event name is in its list. Game
 * events arrive as a JSON string, are flattened to string pairs and are passed to
 * TormeraAds.track.
 */
package io.tormera.sdk

import org.json.JSONObject

@Suppress("unused")
public class TormeraAnalytics {
    public companion object {
        private val logger = AnalyticsTracker(TormeraAnalytics::class.java.getSimpleClassName())

        @JvmStatic
        @JvmOverloads
        public fun sendEvent(eventName: String, payload: HashMap<String, String> = HashMap()) {
            // Names not in eventPriorities get LOWEST priority.
            val event = AnalyticEventMeta(
                name = eventName,
                data = payload,
                priority = AnalyticEventMeta.eventPriorities[eventName] ?: AnalyticEventPriority.LOWEST,
            )
            val config = ServiceRegistry.cacheStore
            val eventNames = config?.eventNames ?: emptyList()
            // With a config but no meta, sending is allowed and depends only on the name list;
            // with no config, every event is skipped.
            val externalAnalyticsEnabled = config != null &&
                (config.meta?.externalAnalyticsEnabled ?: true) &&
                eventNames.contains(eventName)
            logger.logThis("external analytics event names: $eventNames")

            if (externalAnalyticsEnabled) {
                logger.logThis("sending analytics event ($eventName):\n$payload")
                // With no data manager or ad session, the event is dropped without a log beyond
                // the sending message.
                ServiceRegistry.dataManager?.adSession?.let { session ->
                    session.trackEvent(event, null, null, null, null, null)
                }
            } else {
                logger.logThis("skipping analytics event ($eventName):\n$payload")
            }
        }

        @JvmStatic
        public fun sendGameEvent(name: String, payloadJson: String) {
            val data = HashMap<String, String>()
            try {
                val obj = JSONObject(payloadJson)
                // Nested objects and arrays are stored as their JSON text, and JSON null as
                // "null".
                obj.keys().forEach { key ->
                    data[key] = obj.get(key).toString()
                }
            } catch (e: Exception) {
                // a malformed payload keeps the values read so far
            }

            // The event is tracked even when the payload could not be parsed and data is empty.
            TormeraAds.track(event = GameProgressionEvent.Raw(name = name, data = data))
        }
    }
}
