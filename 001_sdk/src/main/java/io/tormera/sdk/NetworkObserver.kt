package io.tormera.sdk

/**
 * Registered with [TormeraAds.registerNetworkObserver]; told whether the device is connected.
 */
interface NetworkObserver {
    fun onNetworkChange(isConnected: Boolean)
}
