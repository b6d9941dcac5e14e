/*
 * Rejects each outgoing OkHttp request with AdException.GenericAdException when NetworkMonitor
 * reports no connection, and otherwise passes it down the chain unchanged.
 */
package io.tormera.sdk

import okhttp3.Interceptor
import okhttp3.Response

internal class NetworkConnectivityInterceptor(private val networkMonitor: NetworkMonitor) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val networkStatus = networkMonitor.state.isConnected
        if (networkStatus.not()) {
            throw AdException.GenericAdException("No internet connection")
        }
        return chain.proceed(request)
    }
}
