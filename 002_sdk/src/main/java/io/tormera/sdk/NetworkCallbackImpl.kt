/*
 * Keeps a NetworkMonitor's active network and state in step with ConnectivityManager callbacks. It
 * sends a state on the monitor's channel only when connectivity flips between connected and not
 * connected.
 */
package io.tormera.sdk

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

internal class NetworkCallbackImpl(
    private val networkMonitor: NetworkMonitor
) : ConnectivityManager.NetworkCallback() {

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities)

        val newNetworkState = networkMonitor.stateFromCapabilities(networkCapabilities)

        // Skips repeated callbacks for the same network with an unchanged state; a new network or
        // state is still recorded even when connectivity does not flip.
        if (network == networkMonitor.activeNetwork && newNetworkState == networkMonitor.state) {
            return
        }

        val oldNetworkState = networkMonitor.state

        networkMonitor.activeNetwork = network
        networkMonitor.state = newNetworkState

        if (oldNetworkState.isConnected != newNetworkState.isConnected) {
            // trySend does not suspend; if the channel cannot accept the value, that update is not
            // delivered.
            networkMonitor.stateChannel.trySend(newNetworkState)
        }
    }

    override fun onLost(network: Network) {
        super.onLost(network)

        // Ignore the loss of a network other than the active one
        if (networkMonitor.activeNetwork != null && networkMonitor.activeNetwork != network) {
            return
        }

        val newNetworkState = NetworkState(null, false)
        val oldNetworkState = networkMonitor.state

        networkMonitor.activeNetwork = null
        networkMonitor.state = newNetworkState

        if (oldNetworkState.isConnected != newNetworkState.isConnected) {
            networkMonitor.stateChannel.trySend(newNetworkState)
        }
    }
}
