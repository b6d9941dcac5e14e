package io.tormera.sdk

/**
 * Each instance is bound to the single logTag given at construction.
 */
class TaggedLogger(private val tag: String) : Logger {
    override fun getLogTag() = tag
}
