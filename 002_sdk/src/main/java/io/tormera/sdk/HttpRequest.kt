/*
 * Models an outgoing HTTP request as a sealed type: GET carries a URL and headers, and POST adds a
 * JSON body.
 */
package io.tormera.sdk

import java.net.URL

sealed class HttpRequest(val url: URL, val headers: Map<String, String>) {
    class HttpGetRequest(
        url: URL, headers: Map<String, String>
    ) : HttpRequest(url, headers)

    class HttpPostRequest(
        url: URL, headers: Map<String, String>, val bodyJson: String
    ) : HttpRequest(url, headers)
}
