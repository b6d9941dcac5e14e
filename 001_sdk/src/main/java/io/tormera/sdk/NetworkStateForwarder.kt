package io.tormera.sdk

/**
 * Passes on only the state's `status`; the other fields are dropped.
 */
internal class NetworkStateForwarder(private val observer: NetworkObserver) :
    Function1<NetworkMonitor.NetworkState, Unit> {
    override fun invoke(networkState: NetworkMonitor.NetworkState) {
        observer.onNetworkChange(networkState.status)
    }
}
