/*
 * Builds an HttpRequest from a URL, query parameters, headers and an optional body. A non-null
 * body is serialized to JSON with the shared Gson and sent as a POST, and a null body gives a GET.
 * Parameters are merged into the URL through android.net.Uri before java.net.URL parses it.
 */
package io.tormera.sdk

import android.net.Uri
import java.net.MalformedURLException
import java.net.URL

internal class ApiRequest(
    val url: String,
    val parameters: Map<String, String>,
    val headers: Map<String, String>,
    val body: Any?
) {
    /**
     * Always builds a body-less request, so toRequest yields a GET.
     */
    constructor(
        url: String,
        parameters: Map<String, String> = emptyMap(),
        headers: Map<String, String> = emptyMap()
    ) : this(url, parameters, headers, null)

    fun toRequest(): HttpRequest =
        try {
            // With no parameters the URL string is passed through untouched and its existing query
            // is not rebuilt.
            val finalUrl = if (parameters.isNotEmpty()) {
                buildUrl()
            } else {
                url
            }
            val javaUrl = URL(finalUrl)
            val jsonBody = body
                ?.let { requestBody -> SdkSingletons.gson.toJson(requestBody) }
            if (jsonBody != null)
                HttpRequest.HttpPostRequest(
                    javaUrl,
                    headers,
                    jsonBody
                )
            else
                HttpRequest.HttpGetRequest(javaUrl, headers)
        } catch (e: UnsupportedOperationException) {
            // Uri.getQueryParameterNames throws UnsupportedOperationException for opaque URIs such
            // as "mailto:x". That error surfaces here as MalformedURLException.
            throw MalformedURLException(
                "Unsupported: ${e.message}"
            )
        }

    fun buildUrl(): String {
        val uri = Uri.parse(url)
        val uriBuilder = uri.buildUpon().clearQuery()
        val stableUri = uri

        // Existing query parameters are kept unless overridden by [parameters]
        (
            (
                stableUri.queryParameterNames
                    ?.filter { key ->
                        parameters.containsKey(key).not()
                    }
                    ?.associateWith { key ->
                        stableUri.getQueryParameter(key)
                    } ?: emptyMap()
                ) + parameters
            ).forEach { (key, value) ->
            uriBuilder.appendQueryParameter(key, value)
        }

        return uriBuilder.build().toString()
    }
}
