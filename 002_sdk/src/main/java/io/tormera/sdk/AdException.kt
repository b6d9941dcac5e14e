/*
 * Sealed ad error hierarchy: free text, a numeric code as the message, or a reason display name
 * with optional detail.
 */
package io.tormera.sdk

sealed class AdException(override val message: String?) : Exception(message) {

    class GenericAdException(message: String?) : AdException(message)
    class CodeAdException(code: Int) : AdException(code.toString())
    class ReasonAdException(reason: DataErrorType, message: String?) :
        AdException(reason.toDisplayName() + if (message != null) ": $message" else "")
}
