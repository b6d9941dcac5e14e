package io.tormera.sdk

import android.app.Activity

class RewardDisplayCoroutine(
  private val request: BreathState,
  private val presenter: AbstractShowSession,
  private val callback: (Activity, Result2) -> Unit
) {
  fun run() {
    val isConnected = request.network.isConnected
    // onConnected fires on connection even when no activity is attached.
    if (isConnected) {
      presenter.onConnected()
    }
    val currentActivity = presenter.activity
    if (currentActivity != null) {
      // Show only with an activity, a connection and readiness; otherwise just report
      // connectivity.
      if (isConnected && presenter.isReady.get()) {
        // isReady being true presumes content and options are set; a null here throws.
        val content = presenter.content!!
        val options = presenter.options!!
        presenter.show(currentActivity, content, options) {
          callback(currentActivity, it)
        }
      } else {
        presenter.updateConnection(isConnected)
      }
    } else {
      presenter.updateConnection(isConnected)
    }
  }
}
