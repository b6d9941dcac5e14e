/*
 * Holds the billing country config in memory, seeded from the product cache, and refreshes it
 * through the billing client. refreshIfStale decides whether a fetch is due: with no config held
 * it fetches inline, otherwise it launches a background fetch and returns. fetchConfig stores the
 * config under the mutex and persists it only on an OK response that carries a config. getConfig
 * reads under the same mutex.
 */
package io.tormera.sdk

import androidx.annotation.WorkerThread
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.GetBillingConfigParams
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class BillingConfigRepository(
    private val purchaseCache: ProductCache,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher,
) {
    private val mutex = Mutex()
    private var cachedConfig: BillingConfig2? = purchaseCache.get().billingConfig
    /**
     * -1 means this instance has not fetched yet, so the first call refreshes even when a cached
     * config exists.
     */
    private var lastFetchTime = -1L

    @WorkerThread
    suspend fun refreshIfStale(client: BillingManager2) {
        val isNull = cachedConfig == null
        val shouldRefresh = when {
            lastFetchTime < 0 -> {
                // The time is stamped before fetching, so a failed fetch still waits 20 minutes
                // before the next try, unless no config is held.
                lastFetchTime = System.currentTimeMillis()
                true
            }

            isNull -> {
                lastFetchTime = System.currentTimeMillis()
                true
            }

            // A fetched config stays fresh for 20 minutes
            System.currentTimeMillis() - lastFetchTime < 1_200_000 -> {
                false
            }

            else -> {
                lastFetchTime = System.currentTimeMillis()
                true
            }
        }

        if (shouldRefresh) {
            // Inline when nothing is cached so the caller waits for the result; otherwise the old
            // config stays in use during the background fetch.
            if (isNull) fetchConfig(client)
            else CoroutineScope(ioDispatcher).launch {
                fetchConfig(client)
            }
        }
    }

    suspend fun getConfig(): BillingConfig2? {
        return mutex.withLock {
            cachedConfig
        }
    }

    suspend fun fetchConfig(client: BillingManager2) {
        val result = suspendCancellableCoroutine<IapQueryInfoSingle<BillingConfig>> { continuation ->
            val params = GetBillingConfigParams.newBuilder().build()
            client.billingClient?.getBillingConfigAsync(
                params,
                BillingConfigListener(continuation)
            ) ?: continuation.resumeWithNotInitialized()
        }

        when {
            result.billingResult.responseCode != BillingClient.BillingResponseCode.OK -> return
            result.item == null -> return
            else -> {
                val config = BillingConfig2(result.item.countryCode)
                mutex.withLock { cachedConfig = config }
                purchaseCache.storeBillingConfig(config)
            }
        }
    }
}
