/*
 * Exposes a held AdData value through get2. One shared instance is reached through the companion.
 */
package io.tormera.sdk

import java.util.concurrent.atomic.AtomicReference

internal class ConfigHolder2 :
    ValueConsumer<AdData>,
    ImpressionListener {
    private val state = AtomicReference<AdData?>()

    override fun get2() = state.get()

    companion object {
        private var instance: ConfigHolder2? = null

        // The first call creates the instance and stores it. Later calls return that same object.
        fun getInstance() = instance ?: ConfigHolder2().also { instance = it }
    }
}
