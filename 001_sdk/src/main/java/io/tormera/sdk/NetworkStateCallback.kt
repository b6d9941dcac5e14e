package io.tormera.sdk

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

internal class NetworkStateCallback(private val monitor: NetworkMonitor) : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities)
        val newState = monitor.stateFrom(networkCapabilities)
        // Tracks a switch to a new network even when its state matches the old one.
        if (network != monitor.network || newState != monitor.currentState()) {
            monitor.logger.debug("onCapabilitiesChanged - state = $newState")
            // The old state is captured before it is overwritten so the two connected flags can be
            // compared.
            val previous = monitor.currentState()

            monitor.network = network
            monitor.state = newState
            // Only changes in connectivity are emitted; capability-only changes just update the
            // stored state.
            if (previous.connected != newState.connected) {
                monitor.channel.trySend(newState)
            }
        }
    }

    override fun onLost(network: Network) {
        super.onLost(network)

        val currentNetwork = monitor.network
        // Losing a network other than the tracked one leaves the state as connected.
        if (currentNetwork != null && currentNetwork != network) {
            monitor.logger.debug("Lost different from current network")
            return
        }

        monitor.logger.debug("onLost")
        val newState = NetworkMonitor.NetworkState(null, false)
        val previous = monitor.currentState()

        monitor.network = null
        monitor.state = newState

        if (previous.connected != newState.connected) {
            monitor.channel.trySend(newState)
        }
    }
}
