/*
 * Tracks device connectivity: initialize obtains the ConnectivityManager and reads a first State,
 * and states later posted to stateChannel are handed in order to notifyObservers by a coroutine
 * started at construction. readNetworkState uses the active network's capabilities on API 23 and
 * up and the deprecated network info below, reducing either to a transport type plus a flag. stop
 * unregisters the stored callback, if any.
 */
package io.tormera.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal class NetworkMonitor(
    val logger: Logger,
    dispatcher: CoroutineDispatcher,
) : LoggedHandler<NetworkMonitor.State>(logger) {
    /**
     * Built on first use; asks for internet capability over any of Wi-Fi, cellular or Ethernet,
     * since added transport types are alternatives.
     */
    val networkRequest: NetworkRequest by lazy {
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .build()
    }
    /**
     * Unlimited capacity means sending never suspends the sender; the loop in init drains states
     * in the order sent.
     */
    val stateChannel: Channel<State> = Channel(capacity = Channel.UNLIMITED)

    /**
     * Must be set by initialize before it is read; reading it earlier throws.
     */
    @Volatile
    lateinit var state: State
    lateinit var connectivityManager: ConnectivityManager

    /**
     * Set by BreathMonitor.start() when it registers the callback, and cleared by stop().
     */
    var networkCallback: ConnectivityManager.NetworkCallback? = null
    @Volatile
    var activeNetwork: Network? = null

    init {
        // The loop lives for the monitor's lifetime and ends only when stateChannel is closed or
        // the scope is cancelled.
        CoroutineScope(dispatcher + SupervisorJob()).launch {
            for (state in stateChannel) {
                notifyObservers(state)
            }
        }
    }

    fun initialize(context: Context) {
        // Below API 23 the class-based getSystemService overload does not exist, so the service is
        // looked up by name.
        connectivityManager = if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        } else {
            context.getSystemService(ConnectivityManager::class.java) as ConnectivityManager
        }

        state = readNetworkState()
        logger.v("init - state = $state")
    }

    fun stop() {
        logger.v("unregister")

        // If no callback was ever stored this does nothing, and the connectivity manager is not
        // touched. Clearing it lets a later start() register again.
        networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        networkCallback = null
    }

    fun readNetworkState(): State {
        // Any exception, including reading connectivityManager before initialize, yields
        // State(null, false), which reports not connected.
        return try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // API 23+ - use activeNetwork
                val network = connectivityManager.activeNetwork
                val capabilities = network?.let { connectivityManager.getNetworkCapabilities(it) }
                stateFromCapabilities(capabilities)
            } else {
                // < API 23 - use deprecated methods
                val networkInfo = connectivityManager.activeNetworkInfo
                val connectionType = when {
                    networkInfo == null -> null
                    networkInfo.type == ConnectivityManager.TYPE_WIFI -> NetworkType.WIFI
                    networkInfo.type == ConnectivityManager.TYPE_MOBILE -> NetworkType.CELLULAR
                    networkInfo.type == ConnectivityManager.TYPE_ETHERNET -> NetworkType.ETHERNET
                    else -> NetworkType.UNKNOWN
                }
                // Here the second flag is the network info's connected state, not a validation
                // check.
                State(connectionType, networkInfo?.isConnected == true)
            }
        } catch (e: Exception) {
            logger.w(e, "Failed to get current state")
            // Fallback state if we can't determine
            State(null, false)
        }
    }

    /**
     * Transport order decides ties: a network with both Wi-Fi and cellular transports is reported
     * as WIFI.
     */
    fun stateFromCapabilities(networkCapabilities: NetworkCapabilities?): State {
        val connectionType = when {
            networkCapabilities == null -> null
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
            else -> NetworkType.UNKNOWN
        }

        val isValidated = when {
            networkCapabilities == null -> false
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ->
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            else -> true // For < API 23, assume validated if we have capabilities
        }
        return State(connectionType, isValidated)
    }

    data class State(
        val connectionType: NetworkType?,
        val isValidated: Boolean,
    ) {
        /**
         * Connected depends only on a transport being known: State(WIFI, false) for an unvalidated
         * Wi-Fi network still has isConnected true.
         */
        val isConnected: Boolean = connectionType != null
    }
}
