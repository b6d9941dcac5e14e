/*
 * Sends a "show_failed" analytics event with the error's type name and message.
 * segment_control_state is always null.
 */
package io.tormera.sdk

internal class ShowFailureLogger(private val analytics: AdSession, private val error: ShowError) {
  fun log() {
    mapOf(
      "reason" to error.type.nameBeautified,
      "detailed_reason" to error.message,
      "segment_control_state" to null
    ).plus(emptyMap()).let {
      analytics.trackEvent(AnalyticEventMeta("show_failed", it), null, null, null)
    }
  }
}
