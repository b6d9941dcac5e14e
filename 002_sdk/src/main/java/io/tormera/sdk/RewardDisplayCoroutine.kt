package io.tormera.sdk

import android.app.Activity

internal class RewardDisplayCoroutine(
  private val request: BreathState,
  private val presenter: AbstractShowSession,
  private val callback: (Activity, PermissionResult) -> Unit
) {
  fun run() {
    val isConnected = request.network.isConnected
    // onShowFinished runs on connection even when no activity is attached.
    if (isConnected) {
      presenter.onShowFinished()
    }
    val currentActivity = presenter.activity
    if (currentActivity != null) {
      // Show only with an activity, a connection and readiness; otherwise just report
      // connectivity.
      if (isConnected && presenter.isDeferred.get()) {
        // isDeferred being true presumes the pending action and click source are set; a null
        // here throws.
        val content = presenter.pendingAction!!
        val options = presenter.clickSource!!
        presenter.show(currentActivity, content, options) {
          callback(currentActivity, it)
        }
      } else {
        presenter.updateConnectionState(isConnected)
      }
    } else {
      presenter.updateConnectionState(isConnected)
    }
  }
}
