/*
 * Sets the visibility flag on the view model first, then feeds it the monitor's current app state,
 * so that state change sees the new flag.
 */
package io.tormera.sdk

internal class AdLoadingLambda(
    private val monetizationState: TormeraAdViewModel,
    private val isVisible: Boolean
) {
    suspend operator fun invoke() {
        monetizationState.isVisibleToUser = isVisible

        val appState = monetizationState.communication.monitor.currentState

        monetizationState.onAppStateChanged(appState)
    }
}
