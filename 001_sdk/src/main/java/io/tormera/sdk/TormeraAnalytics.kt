/*
 * Public entry points queue custom and game analytics events and send them to the ad session's
 * analytics once an application context is attached. Each event is stamped with wall-clock and
 * elapsed-realtime time when the call is made, then wrapped in a closure passed to
 * saveWhenInitialized. That closure runs at once if a context is attached; otherwise it is
 * appended to pendingSaves until attachContext runs it. When a closure runs, the event is sent
 * only if its name is on the configured allow list, and sendEvent also requires external analytics
 * to be enabled. appContext and pendingSaves are shared and guarded by one lock.
 */
package io.tormera.sdk

import android.content.Context
import android.os.SystemClock

/**
 * Sends custom analytics events.
 */
class TormeraAnalytics {
    companion object {

        private val logger = Log2(LogTags.tagOf(TormeraAnalytics::class.java))

        /**
         * Game events with these names get during_ad set to false by sendGameEvent.
         */
        private val webShopEvents: Set<String> = setOf(
            "web_shop_open",
            "web_shop_close",
            "web_shop_click",
            "web_shop_purchase",
        )

        /**
         * Sends event name and arbitrary string mapping.
         *
         * @param eventName Name of analytics event getting sent.
         * @param payload Arbitrary string mapping to associate with the event. Optional.
         */
        @JvmStatic
        @JvmOverloads
        fun sendEvent(eventName: String, payload: HashMap<String, String> = HashMap()) {
            // The time is captured at call time, so an event queued before the context is attached
            // keeps the time it was requested, not the time it is sent.
            val timestamp = EventTime(System.currentTimeMillis(), SystemClock.elapsedRealtime())
            val internalEvent = AnalyticsEvent(
                name = eventName,
                payload = payload.toMap(),
                priority = AnalyticEventMeta.MediationEvents.mediationEvents[eventName] ?: EventPriority.LOWEST,
            )
            saveWhenInitialized { context ->
                val sdk = SdkSingletons.provider
                val configProvider = sdk.configProvider(context)
                // With no current config, or a config lacking the list, a copy of the default
                // events is used.
                val allowListEvents = configProvider.currentConfig()
                    ?.externalAnalyticsEvents ?: ArrayList(ConfigProvider.defaultEvents)
                // A missing config counts as enabled, so only an explicit false stops sending.
                val isEnabled = configProvider
                    .currentConfig()?.externalAnalyticsEnabled ?: true
                logger.uLog(Log2.Level.DEBUG) {
                    Log2.Message(
                        "Call sendEvent",
                        mapOf(
                            "allowList" to allowListEvents.toString(),
                            "eventName" to internalEvent.name,
                            "isEnabled" to isEnabled.toString()
                        )
                    )
                }
                if (isEnabled && allowListEvents.contains(internalEvent.name)) {
                    logger.info("sendEvent - ${internalEvent.name}, payload = ${internalEvent.payload}")
                    sdk.adSessionProvider(context).analytics.trackDetailedEvent(
                        internalEvent, null, null, null, null, null,
                        timestamp = timestamp,
                    )
                } else {
                    logger.uLog(Log2.Level.DEBUG) {
                        Log2.Message(
                            "Attempt sending event not on allow list",
                            mapOf(
                                "eventName" to internalEvent.name,
                                "payload" to internalEvent.payload.toString()
                            )
                        )
                    }
                }
            }.also { saved ->
                if (!saved) {
                    // Reaching here means the closure was queued, not dropped; it runs when
                    // attachContext is next called.
                    logger.uLog(Log2.Level.VERBOSE) {
                        Log2.Message(
                            "Event saved, not sent while not started yet",
                            emptyMap()
                        )
                    }
                }
            }
        }

        @JvmStatic
        fun sendGameEvent(name: String, payloadJson: String) {
            // Each JSON value is stored as its toString text; for example {"level":3,"done":true}
            // becomes level=3 and done=true, and nested objects and arrays become JSON text.
            val map = HashMap<String, String>()
            try {
                val jsonPayload = org.json.JSONObject(payloadJson)
                for (key in jsonPayload.keys()) {
                    map[key] = jsonPayload.get(key).toString()
                }
            } catch (e: Exception) {
                // Invalid JSON: the event is sent with whatever was parsed
            }
            if (name in webShopEvents) {
                // This is set after parsing, so it overrides any during_ad key in the payload.
                map["during_ad"] = "false"
            }
            // Game events go through trackGameEvent, which checks the allow list but not
            // externalAnalyticsEnabled.
            trackGameEvent(
                GameProgressionEvent.Raw(
                    eventName = name,
                    payload = map
                )
            )
        }

        private var appContext: Context? = null
        private val pendingSaves = ArrayList<(Context) -> Unit>()

        // Guards appContext and pendingSaves.
        private val lock = Any()

        /**
         * The closure runs on the caller's thread while the lock is held. Returns true if it ran
         * now, false if it was queued.
         */
        internal fun saveWhenInitialized(save: (Context) -> Unit): Boolean = synchronized(lock) {
            val context = appContext
            if (context != null) {
                save(context)
                true
            } else {
                pendingSaves.add(save)
                false
            }
        }

        internal fun attachContext(appContext: Context) = synchronized(lock) {
            this.appContext = appContext
            // Queued closures run in the order they were added, still under the lock, so a
            // concurrent saveWhenInitialized waits and cannot run ahead of earlier queued events.
            pendingSaves.forEach { it.invoke(appContext) }
            pendingSaves.clear()
        }

        internal fun detachContext() = synchronized(lock) {
            appContext = null
            // pendingSaves is left intact so events queued while detached run on the next attach.
        }

        internal fun trackGameEvent(event: GameProgressionEvent) {
            val timestamp = EventTime(System.currentTimeMillis(), SystemClock.elapsedRealtime())
            // Game events always use MEDIUM priority, and toMap takes a copy, so later changes to
            // the event's payload do not affect what is sent.
            val internalEvent = AnalyticsEvent(
                name = event.eventName,
                payload = event.payload.toMap(),
                priority = EventPriority.MEDIUM,
            )
            saveWhenInitialized { context ->
                val sdk = SdkSingletons.provider
                val allowListEvents = sdk.configProvider(context).currentConfig()
                    ?.externalAnalyticsEvents ?: ArrayList(ConfigProvider.defaultEvents)
                if (allowListEvents.contains(internalEvent.name)) {
                    logger.info("track - ${internalEvent.name}, payload = ${internalEvent.payload}")
                    sdk.adSessionProvider(context).analytics.trackDetailedEvent(
                        internalEvent, null, null, null, null, null,
                        timestamp = timestamp,
                    )
                } else {
                    logger.uLog(Log2.Level.DEBUG) {
                        Log2.Message(
                            "Attempt sending event not on allow list",
                            emptyMap()
                        )
                    }
                }
            }.also { saved ->
                if (!saved) {
                    logger.uLog(Log2.Level.VERBOSE) {
                        Log2.Message(
                            "Event saved, not sent while not started yet",
                            mapOf(
                                "eventName" to event.eventName
                            )
                        )
                    }
                }
            }
        }
    }
}
