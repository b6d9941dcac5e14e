/*
 * Tests NetworkMonitor through NetworkStateCallback, which feeds it from Android's callbacks, and
 * checks how capabilities map to a state, using Robolectric's shadow networks and capabilities.
 * Observers are attached through NetworkStateForwarder and should hear a value only when
 * connectivity flips, not on every stored change. Dispatchers.Unconfined runs the monitor's work
 * inline, so each callback's effect can be asserted right after the call.
 */
package io.tormera.sdk

import android.net.NetworkCapabilities
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkMonitorTest {

    /**
     * Builds a capabilities object with one transport and, if asked, the validated capability; a
     * test can add more transports through the shadow afterwards.
     */
    private fun capabilities(transport: Int, validated: Boolean): NetworkCapabilities =
        ShadowNetworkCapabilities.newInstance().also {
            val shadow = org.robolectric.Shadows.shadowOf(it)
            shadow.addTransportType(transport)
            if (validated) shadow.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }

    @Test
    fun observersHearOnlyConnectivityChanges() {
        val monitor = NetworkMonitor(TaggedLogger("NetworkMonitorTest"), Dispatchers.Unconfined)
        // Starting from disconnected means the first wifi report is a flip to true.
        monitor.state = NetworkMonitor.State(null, false)
        val heard = mutableListOf<Boolean>()
        monitor.subscribe(NetworkStateForwarder(object : NetworkObserver {
            override fun onNetworkChange(isConnected: Boolean) {
                heard += isConnected
            }
        }))
        val callback = NetworkStateCallback(monitor)
        val wifi = ShadowNetwork.newInstance(1)
        val cellular = ShadowNetwork.newInstance(2)

        // An unvalidated network still counts as connected, so this call alone produces the first
        // heard value, true.
        callback.onCapabilitiesChanged(wifi, capabilities(NetworkCapabilities.TRANSPORT_WIFI, validated = false))
        // Validation on the same network changes the stored state but not connectivity.
        callback.onCapabilitiesChanged(wifi, capabilities(NetworkCapabilities.TRANSPORT_WIFI, validated = true))
        // Losing a network that is not the active one changes nothing.
        callback.onLost(cellular)
        callback.onLost(wifi)

        // Four callbacks give two notifications: true from the first wifi report and false from
        // losing wifi.
        assertEquals(listOf(true, false), heard)
        assertEquals(NetworkMonitor.State(null, false), monitor.state)
    }

    @Test
    fun stateFromCapabilitiesPrefersWifiAndReadsValidation() {
        val monitor = NetworkMonitor(TaggedLogger("NetworkMonitorTest"), Dispatchers.Unconfined)
        // Cellular plus wifi, validated, must map to WIFI with validation true, and null
        // capabilities map to the disconnected state.
        val both = capabilities(NetworkCapabilities.TRANSPORT_CELLULAR, validated = true).also {
            org.robolectric.Shadows.shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        }

        assertEquals(NetworkMonitor.State(NetworkType.WIFI, true), monitor.stateFromCapabilities(both))
        assertEquals(NetworkMonitor.State(null, false), monitor.stateFromCapabilities(null))
    }
}
