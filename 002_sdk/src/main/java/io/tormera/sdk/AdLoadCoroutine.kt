/*
 * Forwards the BreathState given at construction to the view model's onAppStateChanged when run.
 */
package io.tormera.sdk

internal class AdLoadCoroutine(private val viewModel: TormeraAdViewModel, private val state: BreathState) {
  suspend fun run() {
    viewModel.onAppStateChanged(state)
  }
}
