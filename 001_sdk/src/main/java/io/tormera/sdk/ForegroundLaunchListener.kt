package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches the foreground task when the app comes to the foreground while the connection is ready. */
internal class ForegroundLaunchListener(
    private val host: BillingConnectionState,
    private val action: suspend (ForegroundHandler) -> Unit,
) : (BreathState) -> Unit {
    override fun invoke(state: BreathState) {
        if (state.app.type == AppStateMonitor.State.StateType.FOREGROUND && state.network.isConnected) {
            // Every foreground, ready state starts a new coroutine in a fresh scope on the host's
            // dispatcher, and all other states are ignored.
            CoroutineScope(host.dispatcher).launch(block = ForegroundSyncLambda(host, action))
        }
    }
}
