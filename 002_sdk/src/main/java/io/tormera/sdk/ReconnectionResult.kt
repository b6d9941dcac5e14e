/*
 * Holds a reconnection attempt's event outcome, status code and optional message.
 */
package io.tormera.sdk

internal data class ReconnectionResult(
    val result: ConnectionEvent,
    val statusCode: Int,
    val message: String?
)
