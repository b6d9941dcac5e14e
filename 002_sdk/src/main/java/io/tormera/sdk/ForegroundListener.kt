/*
 * Starts a reconnection attempt on the client's I/O dispatcher for each reported state change, but
 * only when the app is in the foreground and the network is connected.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ForegroundListener(
    private val client: BillingManager2,
    private val onReconnect: suspend (ReconnectionResult) -> Unit,
) : (BreathState) -> Unit {

    override fun invoke(session: BreathState) {
        if (session.app.type != AppStateMonitor.State.StateType.FOREGROUND ||
            !session.network.isConnected
        ) return

        CoroutineScope(client.ioDispatcher).launch {
            ConditionalInvoke(client, onReconnect)()
        }
    }
}
