/*
 * OkHttp interceptor that lets requests proceed only while app state reports a connection,
 * otherwise throwing an internal network error.
 */
package io.tormera.sdk

import okhttp3.Interceptor
import okhttp3.Response

class NetworkInterceptor(
    private val networkMonitor: AppState
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        if (networkMonitor.state.isConnected) {
            return chain.proceed(chain.request())
        } else {
            throw NetworkError.InternalNetworkError("No internet connection")
        }
    }
}
