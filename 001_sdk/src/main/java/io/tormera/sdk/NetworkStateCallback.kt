/*
 * Keeps NetworkMonitor's active network and state in step with system connectivity callbacks by
 * writing both fields directly. A new state is pushed to stateChannel only when the connected flag
 * flips. A capability change on any network makes it the active one. A loss is applied only for
 * the active network, or when none is tracked.
 */
package io.tormera.sdk

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

internal class NetworkStateCallback(private val monitor: NetworkMonitor) : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities)
        val newState = monitor.stateFromCapabilities(networkCapabilities)
        if (network != monitor.activeNetwork || newState != monitor.state) {
            monitor.logger.debug("onCapabilitiesChanged - state = $newState")
            val previous = monitor.state

            monitor.activeNetwork = network
            monitor.state = newState
            // Changes that keep the same connected flag, such as switching networks, update state
            // without notifying listeners.
            if (previous.isConnected != newState.isConnected) {
                monitor.stateChannel.trySend(newState)
            }
        }
    }

    override fun onLost(network: Network) {
        super.onLost(network)

        val currentNetwork = monitor.activeNetwork
        // Losing some other network leaves the current state untouched.
        if (currentNetwork != null && currentNetwork != network) {
            monitor.logger.debug("Lost different from current network")
            return
        }

        monitor.logger.debug("onLost")
        val newState = NetworkMonitor.State(null, false)
        val previous = monitor.state

        monitor.activeNetwork = null
        monitor.state = newState

        if (previous.isConnected != newState.isConnected) {
            monitor.stateChannel.trySend(newState)
        }
    }
}
