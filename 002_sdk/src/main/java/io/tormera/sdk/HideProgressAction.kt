/*
 * Sets the transition target to hidden, waits 250 ms, then calls onHidden.
 */
package io.tormera.sdk

import androidx.compose.animation.core.MutableTransitionState
import kotlinx.coroutines.delay

private suspend fun hideProgressAfterDelay(
  transitionState: MutableTransitionState<Boolean>,
  onHidden: () -> Unit,
) {
  transitionState.targetState = false
  delay(250)
  onHidden()
}
