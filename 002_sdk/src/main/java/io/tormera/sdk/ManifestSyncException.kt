/*
 * Manifest sync failure tagged with an ErrorType; each type's description is its name passed
 * through toLowerKey.
 */
package io.tormera.sdk

class ManifestSyncException(
    val type: ErrorType,
    message: String?,
) : Exception(message){

    enum class ErrorType {
        INTERNAL_NETWORK_ERROR, UNACCEPTABLE_STATUS_CODE, API_KEY_MISMATCH, RESPONSE_SERIALIZATION, MALFORMED_URL;

        val description: String = name.toLowerKey()
    }
}
