/*
 * Keeps a thread-safe map, shared by the whole process, from ad ids to their communication
 * objects, and finds one by the id carried in an activity's intent.
 */
package io.tormera.sdk

import android.content.Intent
import java.util.concurrent.ConcurrentHashMap

internal class AdActivityRegistry {

    companion object {
        val logger = TaggedLogger(tag = ClassNameUtils.getSimpleClassName(AdActivityRegistry::class.java))
        val communications = ConcurrentHashMap<String, AdActivityCommunication>()

        /**
         * Throws IllegalStateException if the intent has no id extra or no entry is stored under
         * that id.
         */
        fun resolveAd(intent: Intent): AdActivityCommunication {
            val adId = intent.getStringExtra("AD_ACTIVITY_ID_INTENT_KEY")
                ?: error("Ad activity communication id null")

            logger.log { "Active ads: ${communications.map { it.key.substringBefore("_") }}" }
            return communications[adId]
                ?: error("Communication for ad null")
        }
    }
}
