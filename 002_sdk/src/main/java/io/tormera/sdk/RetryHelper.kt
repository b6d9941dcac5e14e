/*
 * Decodes Base64 into UTF-8 text and retries a suspending call with exponential backoff.
 */
package io.tormera.sdk

import android.util.Base64
import java.nio.charset.Charset
import kotlinx.coroutines.delay

object RetryHelper {

    /**
     * Any exception during decoding is caught and yields null.
     */
    fun decodeBase64(base64String: String?): String? {
        return try {
            val decodedBytes: ByteArray = Base64.decode(base64String, Base64.DEFAULT)
            String(decodedBytes, Charset.forName("UTF-8"))
        } catch (e: Exception) {
            null
        }
    }

    suspend fun <T> retryWithExponentialBackoff(
        logger: Logger,
        retries: Int,
        initialDelay: Long,
        maxDelay: Long,
        retryFunction: suspend () -> T?
    ): T? {
        var currentDelay = initialDelay

        // Returns the first non-null result. With 3 retries, initialDelay 100 and maxDelay 150, it
        // waits 100 then 150 ms. Zero retries returns null without calling.
        for (attempt in 0 until retries) {
            logger.log("retryWithExponentialBackoff - retry $attempt")
            retryFunction()?.let { return it }
            // No delay after the last attempt
            if (attempt == retries - 1) {
                return null
            }
            delay(currentDelay)
            currentDelay = (currentDelay * 2).coerceAtMost(maxDelay)
        }

        return null
    }
}
