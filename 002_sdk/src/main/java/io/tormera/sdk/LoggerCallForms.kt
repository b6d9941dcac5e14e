package io.tormera.sdk

/**
 * Call forms of [Logger] that its Kotlin callers use with named or two arguments.
 */
internal fun Logger.debug(logable: Any, key: String) = d("${logable::class.java.simpleName} $key")

internal fun Logger.d(tag: String, message: String) = d("$tag: $message")
