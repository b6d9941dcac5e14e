/*
 * Exception tagged with an ErrorType, where each type exposes a key derived from its enum name
 * through toLowerKey.
 */
package io.tormera.sdk

class SdkException(type: ErrorType, message: String?) : Exception(message) {
    val type = type

    enum class ErrorType {
        INTERNAL_NETWORK_ERROR,
        UNACCEPTABLE_STATUS_CODE,
        API_KEY_MISMATCH,
        RESPONSE_SERIALIZATION,
        MALFORMED_URL;

        val key = name.toLowerKey()
    }
}
