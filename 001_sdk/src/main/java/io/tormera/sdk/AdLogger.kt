package io.tormera.sdk

internal class AdLogger(@JvmField val logTag: String) : Logger {
    override fun getLogTag() = logTag
}
