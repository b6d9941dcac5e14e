package io.tormera.sdk

import java.util.Locale

/**
 * Locale.ROOT keeps the result independent of the device locale, for example the Turkish dotted I.
 */
fun String.toLowerCaseRoot(): String = lowercase(Locale.ROOT)

/**
 * An existing SdkError passes through unchanged; anything else becomes INTERNAL_ERROR and
 * keeps only its message, not its cause.
 */
fun Throwable.asSdkError(): SdkError {
    return when (this) {
        is SdkError -> this
        else -> SdkError(
            type = SdkError.Type.INTERNAL_ERROR,
            message = message
        )
    }
}

fun Throwable.asInitError(): InitError {
    return when (this) {
        is InitError -> this
        else -> InitError(
            type = InitError.Type.INTERNAL_ERROR,
            message = message
        )
    }
}

fun Throwable.asShowError(): ShowError {
    return when (this) {
        is ShowError -> this
        else -> ShowError(
            type = ShowError.Type.INTERNAL_ERROR,
            message = message
        )
    }
}
