/*
 * Pairs an HTTP status code with its OkHttp response body.
 */
package io.tormera.sdk

import okhttp3.ResponseBody

data class HttpResponse (
    val code: Int,
    val body: ResponseBody
)
