/*
 * Resolves an ad's communication from an Intent by looking up its "AD_ACTIVITY_ID_INTENT_KEY"
 * extra in a concurrent map shared through the companion object.
 */
package io.tormera.sdk

import android.content.Intent
import java.util.concurrent.ConcurrentHashMap

internal class AdCommunicationRegistry {
    companion object CommunicationResolver {
        val logger = LogTagHolder(AdCommunicationRegistry::class.java.logTag())
        val communications = ConcurrentHashMap<String, AdCommunication>()

        /**
         * Throws IllegalStateException if the extra is missing or nothing is registered under that
         * id.
         */
        fun getCommunication(intent: Intent): AdCommunication {
            val communicationId = intent.getStringExtra("AD_ACTIVITY_ID_INTENT_KEY")
            checkNotNull(communicationId) { "Ad activity communication id null" }
            return checkNotNull(communications[communicationId]) { "Communication for ad null" }
        }
    }
}
