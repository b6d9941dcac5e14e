package io.tormera.sdk

class BodyFetcher(private val client: AnalyticsPriorityRequest, private val request: RequestData) {
    suspend operator fun invoke(): String {
        // Suspends until the fetch completes, then reads the whole response body as one string.
        return client.httpClient.fetch(request).body.string()
    }
}
