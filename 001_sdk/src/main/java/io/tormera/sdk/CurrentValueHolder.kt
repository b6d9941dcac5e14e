package io.tormera.sdk

import java.util.concurrent.atomic.AtomicReference

class CurrentValueHolder : DataAccess, Consumer2<MetaDto> {

    var value = AtomicReference<MetaDto>()

    override fun get() = value.get()

    companion object {
        var instance: CurrentValueHolder? = null

        // Reuses the stored instance, creating and storing one on first call.
        fun getInstance(): CurrentValueHolder = (instance ?: CurrentValueHolder()).also { instance = it }
    }
}
