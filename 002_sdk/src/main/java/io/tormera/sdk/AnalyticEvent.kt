package io.tormera.sdk

/**
 * A class that represents an analytic event.
 *
 * @property id The unique identifier for the analytic event.
 * @property name The name of the analytic event.
 * @property timestamp The timestamp when the analytic event occurred.
 * @property payload The payload associated with the analytic event.
 * @property sessionId The session identifier associated with the analytic event.
 * @property cookieId The cookie identifier associated with the analytic event.
 * @property priority The priority level of the analytic event.
 */
data class AnalyticEvent(
    val id: String,
    val name: String,
    val timestamp: String,
    val payload: String,
    val sessionId: String,
    val cookieId: String,
    val priority: EventPriority
) {
    /**
     * An empty companion object gives extension functions a receiver, so they can be called as
     * AnalyticEvent.name().
     */
    companion object
}
