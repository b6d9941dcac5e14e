/*
 * Holds the fields of one event reported from a webview, all nullable except isTrusted.
 */
package io.tormera.sdk

internal data class WebviewEvent(
    val type: String?,
    val x: Double?,
    val y: Double?,
    val isTrusted: Boolean,
    val target: Any?,
    val viewport: Any?,
    val devicePixelRatio: Double?,
    val orientation: String?,
    val visibilityState: String?,
    val gestureType: Any?,
)
