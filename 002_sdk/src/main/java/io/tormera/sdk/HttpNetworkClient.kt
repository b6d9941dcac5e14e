/*
 * Runs SDK HTTP requests through OkHttp and turns each outcome into an HttpResponse or a
 * NetworkError. execute2 builds an OkHttp request from the SDK request, with a JSON body only for
 * post requests, then sends it. It rejects unsuccessful responses and null bodies. I/O failures
 * become InternalNetworkError, with a message shortened by describeError. The default client takes
 * its protocols and timeouts from the config reader and sends calls through the network and
 * user-agent interceptors.
 */
package io.tormera.sdk

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class HttpNetworkClient(
    networkMonitor: NetworkMonitor,
    private val logger: Logger,
    configProvider: MetaConfigReader,
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .protocols(
            if (configProvider.isCacheable) {
                listOf(Protocol.HTTP_1_1)
            } else {
                listOf(Protocol.HTTP_2, Protocol.HTTP_1_1)
            }
        )
        .connectTimeout(configProvider.timeout, TimeUnit.SECONDS)
        .callTimeout(configProvider.delay, TimeUnit.SECONDS)
        .writeTimeout(configProvider.batchSize, TimeUnit.SECONDS)
        .readTimeout(configProvider.maxItems, TimeUnit.SECONDS)
        .addInterceptor(NetworkInterceptor(networkMonitor))
        .addInterceptor(UserAgentInterceptor)
        .build()
) : RequestExecutor {

    @Throws(NetworkError::class)
    override suspend fun execute2(request: HttpRequest): HttpResponse {
        logger.log { "createRequest - url = ${request.url}" }
        logger.log { "createRequest - headers = ${request.headers}" }
        val okRequest: Request = Request.Builder()
            .headers(request.headers.toHeaders())
            .url(request.url)
            .apply {
                // Any request that isn't an HttpPostRequest keeps OkHttp's default GET method.
                if (request is HttpPostRequest) {
                    logger.log { "createRequest - post" }
                    post(request.bodyJson.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
                }
            }.build()
        try {
            // execute() blocks the calling thread until the call finishes or a timeout fires.
            val response = httpClient.newCall(okRequest).execute()
            if (!response.isSuccessful) {
                logger.log { "execute - not successful, statusCode = ${response.code}" }
                // The body is closed before throwing, which releases the connection. On success
                // the open body is handed to the caller inside HttpResponse.
                response.body?.close()
                throw NetworkError.HttpStatusError(statusCode = response.code)
            }
            // The lambda throws its own error before checkNotNull can use a message, so a null
            // body surfaces as ResponseSerializationError, not IllegalStateException.
            checkNotNull(response.body) {
                logger.log { "execute - response.body is null" }
                throw NetworkError.ResponseSerializationError(DataErrorType.INPUT_DATA_NULL_OR_ZERO_LENGTH, null)
            }
            return HttpResponse(
                code = response.code,
                body = response.body!!
            )
        } catch (e: InterruptedIOException) {
            logger.log { "InterruptedIOException" }
            throw NetworkError.InternalNetworkError(message = e.describeError(
                fallback = "Connection timed out",
                candidateSubstrings = listOf(
                    "Failed to connect to api.prod.adserver.example",
                )
            ))
        } catch (e: IOException) {
            logger.log { "IOException" }
            throw NetworkError.InternalNetworkError(
                message = e.describeError(
                    fallback = "IOException",
                    candidateSubstrings = listOf(
                        "Unable to resolve host \"api.prod.adserver.example\"",
                        "Failed to connect to api.prod.adserver.example",
                        "SSL handshake aborted",
                        "Failure in SSL library, usually a protocol error error:10000458:SSL routines:OPENSSL_internal:TLSV1_ALERT_UNRECOGNIZED_NAME",
                    )
                )
            )
        }
    }

    // With no message, this returns the fallback alone. Otherwise the first candidate found
    // case-insensitively replaces the full message. For example, a message containing "ssl
    // handshake aborted" with fallback "IOException" gives "IOException: SSL handshake aborted".
    // If nothing matches, the whole message is used.
    private fun Exception.describeError(fallback: String, candidateSubstrings: List<String>): String {
        val lowerMessage = message?.lowercase() ?: return fallback
        val description = candidateSubstrings.firstOrNull { substring ->
            substring.lowercase() in lowerMessage
        } ?: message
        return "$fallback: $description"
    }
}
