package io.tormera.sdk

import android.content.Context
import android.util.Base64
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AppsFlyerIdManager(
    val context: Context,
    val storage: KeyValueStore,
    val logger: Logger,
    val mainDispatcher: CoroutineDispatcher
) {

    val firstKeyEncoded = "YXBwc2ZseWVyLWRhdGE="
    val secondKeyEncoded = "QUZfSU5TVEFMTEFUSU9O"
    val classNameEncoded = "Y29tLmFwcHNmbHllci5BcHBzRmx5ZXJMaWI="

    var cachedId: String? = null

    init {
        // A stored ID is used at once; otherwise the fetch runs asynchronously and cachedId stays
        // null until it succeeds.
        val cachedId = storage.get<AppsFlyerId>(StorageKey.APPSFLYER_STORAGE_KEY)
        if (cachedId != null) {
            logger.info("Cached ID = ${cachedId.id}")
            this.cachedId = cachedId.id
        } else {
            fetchAndStoreId()
            this.cachedId = null
        }
    }

    fun isEncodedClassPresent(): Boolean {
        // Returns false when decoding fails or the class is absent, so there is no hard dependency
        // on it.
        val className = getClassNameFromEncoded() ?: return false
        return try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    private fun getClassNameFromEncoded(): String? {
        return try {
            String(Base64.decode(classNameEncoded, Base64.DEFAULT), Charset.forName("UTF-8"))
        } catch (e: Exception) {
            null
        }
    }

    fun fetchAndStoreId() {
        if (!isEncodedClassPresent()) {
            return
        }

        // This scope is not tied to any lifecycle, so the job is not cancelled with the manager.
        CoroutineScope(mainDispatcher).launch {
            val firstKey = RetryHelper.decodeBase64(firstKeyEncoded)
            // Any decode failure skips the read, and nothing is stored.
            val secondKey = if (firstKey == null) {
                null
            } else RetryHelper.decodeBase64(secondKeyEncoded)

            val spr = if (firstKey == null || secondKey == null) {
                null
            } else {
                SharedPrefStringReader(
                    this@AppsFlyerIdManager,
                    firstKey,
                    secondKey
                )
            }

            // Up to 10 retries, with delays starting at 100 ms and capped at 1000 ms.
            val fetchedId = if (spr == null) {
                null
            } else RetryHelper.retryWithExponentialBackoff(
                logger = logger,
                maxRetries = 10,
                initialDelay = 100,
                maxDelay = 1000,
                block = spr
            )

            // Only a non-null ID is cached and persisted, so the next init finds it in storage.
            if (fetchedId != null) {
                logger.info("Read ID = $fetchedId")
                cachedId = fetchedId
                storage.put(StorageKey.APPSFLYER_STORAGE_KEY, AppsFlyerId(fetchedId))
            }
        }
    }
}
