package io.tormera.sdk

/**
 * Passes on only whether the state is connected; the other fields are dropped.
 */
internal class NetworkStateForwarder(private val observer: NetworkObserver) :
    Function1<NetworkMonitor.State, Unit> {
    override fun invoke(networkState: NetworkMonitor.State) {
        observer.onNetworkChange(networkState.isConnected)
    }
}
