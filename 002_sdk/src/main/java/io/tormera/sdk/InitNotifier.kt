/*
 * Reports initialization, then gives each observer the monitor's connected flag, which needs
 * NetworkMonitor.initialize to have run first.
 */
package io.tormera.sdk

internal class InitNotifier(
    private val listener: InitializationListener,
    private val observers: List<NetworkObserver>,
    private val monitor: NetworkMonitor
) {
    fun notifyObservers() {
        listener.onInitialized()
        observers.forEach { it.onNetworkChange(monitor.state.isConnected) }
    }
}
