/*
 * Runs SDK HTTP requests through OkHttp and maps every failure to an AdException variant. Each
 * HttpRequest is turned into an OkHttp Request, executed, and checked. A non-2xx status becomes
 * CodeAdException, a missing body becomes ReasonAdException, and I/O errors become
 * GenericAdException with a message built by describeFailure. The default client takes its
 * timeouts, in seconds, and its protocol list from ConfigProvider.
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

/**
 * With isHttp1Only only HTTP/1.1 is offered; otherwise HTTP/2 is preferred and HTTP/1.1 is the
 * fallback. The connectivity interceptor is added before the logging one, so it runs first.
 */
internal class OkHttpRequestExecutor(
    networkMonitor: NetworkMonitor,
    val logger: Logger,
    configProvider: ConfigProvider,
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .protocols(
            if (configProvider.isHttp1Only)
                listOf(Protocol.HTTP_1_1)
            else
                listOf(Protocol.HTTP_2, Protocol.HTTP_1_1)
        )
        .connectTimeout(configProvider.connectTimeout, TimeUnit.SECONDS)
        .callTimeout(configProvider.callTimeout, TimeUnit.SECONDS)
        .writeTimeout(configProvider.writeTimeout, TimeUnit.SECONDS)
        .readTimeout(configProvider.readTimeout, TimeUnit.SECONDS)
        .addInterceptor(NetworkConnectivityInterceptor(networkMonitor))
        .addInterceptor(LoggingInterceptor)
        .build()
) : RequestExecutor {

    @Throws(AdException::class)
    override suspend fun execute(requestData: HttpRequest): HttpResponse {
        val request = createRequest(requestData)
        try {
            // Call.execute() blocks the calling thread; being inside a suspend function does not
            // move the work off that thread.
            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                logger.e("execute - not successful, statusCode = " + response.code)
                // The body is closed before throwing so the unused connection is released.
                response.body?.close()
                throw AdException.CodeAdException(response.code)
            }
            if (response.body == null) {
                throw AdException.ReasonAdException(DataErrorType.INPUT_DATA_NULL_OR_ZERO_LENGTH, null)
            }
            // The body is passed on unread and unclosed, so whoever consumes HttpResponse must
            // close it.
            return HttpResponse(response.code, response.body!!)
        } catch (e: InterruptedIOException) {
            // This catch comes before the IOException one because InterruptedIOException is a
            // subclass of it; OkHttp timeouts end up here.
            throw AdException.GenericAdException(
                describeFailure(
                    e,
                    fallback = "Connection timed out",
                    prefix = listOf("Failed to connect to backend.sample.example")
                )
            )
        } catch (e: IOException) {
            throw AdException.GenericAdException(
                describeFailure(
                    e,
                    fallback = "IOException",
                    prefix = listOf(
                        "Unable to resolve host \"backend.sample.example\"",
                        "Failed to connect to backend.sample.example",
                        "SSL handshake aborted",
                        "Failure in SSL library, usually a protocol error error:10000458:SSL routines:OPENSSL_internal:TLSV1_ALERT_UNRECOGNIZED_NAME"
                    )
                )
            )
        }
    }

    // Appends the first known failure text found in the exception message, or the message itself
    fun describeFailure(
        e: Exception,
        fallback: String,
        prefix: List<String>
    ): String {
        // Matching ignores case, but the listed text is reported with its own casing. Example: the
        // message "Unable to resolve host "backend.sample.example": No address" with fallback
        // "IOException" gives "IOException: Unable to resolve host "backend.sample.example"". If
        // nothing matches, the original message is appended. A null message returns the fallback
        // alone.
        val message = e.message?.lowercase()
        return if (message != null) {
            val matchedPrefix = prefix.firstOrNull {
                message.contains(it.lowercase())
            }
            "$fallback: ${matchedPrefix ?: e.message}"
        } else {
            fallback
        }
    }

    private fun createRequest(requestData: HttpRequest): Request {
        logger.v("createRequest - url = " + requestData.url)
        logger.v("createRequest - headers = " + requestData.headers)
        val request: Request.Builder = Request.Builder()
            .headers(requestData.headers.toHeaders())
            .url(BaseUrl.resolve(requestData.url))
        // Only POST requests carry a body; any other request type is built as a GET, which is the
        // builder's default.
        if (requestData is HttpRequest.HttpPostRequest) {
            request.post(
                requestData.bodyJson.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            )
        }
        return request.build()
    }
}
