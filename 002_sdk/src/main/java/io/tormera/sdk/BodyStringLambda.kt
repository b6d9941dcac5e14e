/*
 * Runs a request through the holder's executor and returns the response body text.
 */
package io.tormera.sdk

internal class BodyStringLambda(val holder: PriorityAnalyticsClient, val request: HttpRequest) {
    suspend operator fun invoke(client: RequestExecutor): String = holder.httpClient.execute(request).body.string()
}
