/*
 * Holds an analytic event's name with a payload whose values may be null.
 */
package io.tormera.sdk

internal data class SessionDepthAnalyticEvent(
    val name: String,
    val payload: Map<String, Any?>,
)
