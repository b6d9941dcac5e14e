/*
 * Decodes base64 text as UTF-8, and runs a suspending retry loop that calls a block until it
 * returns a non-null value, doubling the wait up to a cap.
 */
package io.tormera.sdk

import android.util.Base64
import kotlinx.coroutines.delay
import java.nio.charset.Charset

internal object RetryHelper {
    fun decodeBase64(base64String: String?): String? {
        return try {
            String(
                Base64.decode(
                    base64String,
                    Base64.DEFAULT
                ),
                Charset.forName("UTF-8")
            )
        } catch (e: Exception) {
            // Any decoding failure, including null input, returns null instead of throwing.
            null
        }
    }

    suspend fun <T> retryWithExponentialBackoff(
        logger: Logger,
        maxRetries: Int,
        initialDelay: Long,
        maxDelay: Long,
        block: suspend () -> T?
    ): T? {
        var currentDelay: Long = initialDelay
        for (i in 0 until maxRetries) {
            logger.d("retryWithExponentialBackoff - retry $i")
            block()?.let { return it } // If the result is not null, return it
            // Skips the wait after the last attempt, and with maxRetries 0 the block never runs
            // and the result is null.
            if (i == maxRetries - 1) {
                logger.e("retryWithExponentialBackoff - no more retries left")
                break
            }

            logger.d("retryWithExponentialBackoff - waiting for $currentDelay ms")
            delay(currentDelay) // Wait for currentDelay milliseconds
            // For example, initialDelay 100 and maxDelay 300 give waits of 100, 200, 300 and 300
            // ms.
            currentDelay = (currentDelay * 2).coerceAtMost(maxDelay) // Double the delay for the next iteration
        }

        return null // Return null if all retries fail
    }
}
