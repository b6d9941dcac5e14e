package io.tormera.sdk

import kotlin.reflect.KClass

/**
 * Each instance is bound to the single logTag given at construction.
 */
class TaggedLogger(private val tag: String) : Logger {
    override fun getLogTag() = tag
}

internal typealias AnalyticsTracker = TaggedLogger

internal typealias SdkLogger = Logger

/** The logger of a tag, as callers create it by the interface's name. */
internal fun Logger(tag: String): Logger = TaggedLogger(tag)

internal fun ClassLogger(type: KClass<*>): Logger = TaggedLogger(ClassNameUtils.getSimpleClassName(type.java))
