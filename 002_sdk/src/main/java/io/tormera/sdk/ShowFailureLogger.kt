package io.tormera.sdk

class ShowFailureLogger(private val analytics: Analytics, private val error: ShowError) {
  fun log() {
    // The segment_control_state key is always sent, with a null value.
    mapOf(
      "reason" to error.type.nameBeautified,
      "detailed_reason" to error.message,
      "segment_control_state" to null
    ).plus(emptyMap()).let {
      analytics.trackSegmentDefaults(AnalyticsEvent("show_failed", it))
    }
  }
}
