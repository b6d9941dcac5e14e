/*
 * Waits a delay that doubles with each attempt, then asks the owning BillingManager2 to reconnect,
 * passing the caller's block on unchanged.
 */
package io.tormera.sdk

import kotlinx.coroutines.delay
import kotlin.math.min
import kotlin.math.pow

internal class BackoffRetryCoroutine(
  private val attempt: Int,
  private val owner: BillingManager2,
  private val block: suspend (reconnectionResult: ReconnectionResult) -> Unit
) {
  /**
   * For example, attempt 3 waits 8000 ms, and attempt 6 or higher waits 64000 ms.
   */
  suspend fun run() {
    // Whole seconds, capped at 64
    val waitTime = 2.0f.pow(attempt).coerceAtMost(64.0f).toLong() * 1000
    owner.logger.debug { "Waiting for ${waitTime}ms to reconnect with attempt $attempt" }

    delay(waitTime)
    owner.reconnect(block)
  }
}
