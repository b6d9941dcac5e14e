package io.tormera.sdk

/**
 * Each instance is bound to the single logTag given at construction.
 */
class TaggedLogger(private val logTag: String) : Logger
