/*
 * Gzip-compresses an OkHttp request body as it is written, keeping the wrapped body's content
 * type.
 */
package io.tormera.sdk

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.GzipSink
import okio.buffer

internal class GzipRequestBody(private val delegate: RequestBody) : RequestBody() {

    override fun contentType(): MediaType? = delegate.contentType()

    // compressed length is not known in advance
    override fun contentLength(): Long = -1L

    override fun writeTo(sink: BufferedSink) {
        val gzipSink = GzipSink(sink).buffer()
        delegate.writeTo(gzipSink)
        // Closing finishes the deflate stream and writes the gzip trailer. Without it the
        // compressed body would be incomplete.
        gzipSink.close()
    }
}
