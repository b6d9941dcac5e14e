/*
 * Turns any Throwable into one of the SDK error types: an instance of that type is returned
 * unchanged, and anything else becomes INTERNAL_ERROR carrying the original message.
 */
@file:JvmName("ErrorConverter")

package io.tormera.sdk

internal fun String.toLowerKey(): String = lowercase()

internal fun Throwable.toSdkError(): SdkError {
    return this as? SdkError
        ?: SdkError(SdkError.Type.INTERNAL_ERROR, message)
}

internal fun Throwable.toInitError(): InitError {
    return this as? InitError
        ?: InitError(InitError.Type.INTERNAL_ERROR, message)
}

internal fun Throwable.toShowError(): ShowError {
    return this as? ShowError
        ?: ShowError(ShowError.Type.INTERNAL_ERROR, message)
}
