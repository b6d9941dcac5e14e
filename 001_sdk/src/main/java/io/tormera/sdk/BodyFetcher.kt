/*
 * Reads the whole response body of one HTTP request as text.
 */
package io.tormera.sdk

internal class BodyFetcher(private val client: AnalyticsPriorityRequest, private val request: HttpRequest) {
    suspend operator fun invoke(): String {
        return client.httpClient.execute(request).body.string()
    }
}
