package io.tormera.sdk

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each request's method and URL and the response's status code; added after the
 * connectivity check, so refused calls are not logged.
 */
internal object LoggingInterceptor : Interceptor {
    private val logger = TaggedLogger("LoggingInterceptor")

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        logger.v("--> ${request.method} ${request.url}")
        val response = chain.proceed(request)
        logger.v("<-- ${response.code} ${request.url}")
        return response
    }
}
