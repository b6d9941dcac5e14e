package io.tormera.sdk

/**
 * Outcome of an operation.
 *
 * @property success `true` for [Ready] and [Success], `false` for [Unavailable] and [Error]
 */
sealed class PermissionResult(val success: Boolean) {
    object Ready : PermissionResult(true)

    /**
     * Every field defaults to null, so Success() with no arguments is valid and still reports
     * success.
     */
    data class Success(
        val monetizationId: String? = null,
        val monetizationToken: String? = null,
        val monetizationQuantity: Int? = null,
    ) : PermissionResult(true)

    object Unavailable : PermissionResult(false)
    data class Error(val error: String, val message: String) : PermissionResult(false)
}
