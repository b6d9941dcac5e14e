package io.tormera.sdk

import okhttp3.Interceptor
import okhttp3.Response

class NetworkConnectivityInterceptor(private val networkMonitor: NetworkMonitor) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val networkStatus = networkMonitor.currentState().isConnected
        // Fails the call before it proceeds down the chain when the monitor reports no connection.
        if (networkStatus.not()) {
            throw NoInternetException("No internet connection")
        }
        return chain.proceed(request)
    }
}
