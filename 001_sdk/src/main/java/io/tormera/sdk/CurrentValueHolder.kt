/*
 * Holds the latest AdConfig in an AtomicReference; accept replaces it and get returns null until
 * the first accept.
 */
package io.tormera.sdk

import java.util.concurrent.atomic.AtomicReference

internal class CurrentValueHolder : DataAccess, Consumer2<AdConfig> {

    var value = AtomicReference<AdConfig>()

    override fun get() = value.get()

    override fun accept(config: AdConfig) = value.set(config)

    companion object {
        @JvmField
        var instance: CurrentValueHolder? = null

        // Reuses the stored instance, or creates and stores one.
        fun getInstance(): CurrentValueHolder = (instance ?: CurrentValueHolder()).also { instance = it }
    }
}
