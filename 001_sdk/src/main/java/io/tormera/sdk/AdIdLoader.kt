/*
 * Loads an id from a serialized object in the app's files directory and saves it into the store.
 * The read runs inside Retrier with exponential backoff, and every failure in it becomes a null
 * result. A non-null id is written to storage and to repository.adId.
 */
package io.tormera.sdk

import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.ObjectInputStream
import java.nio.charset.Charset

class AdIdLoader(private val repository: AdIdStore) {

    suspend fun load() {
        // Retrier is given up to 10 tries, with a delay that starts at 100 ms and is capped at
        // 2000 ms.
        val idLoaded = Retrier.retryWithExponentialBackoff<String?>(
            repository.logger,
            maxRetries = 10,
            initialDelay = 100L,
            maxDelay = 2000L
        ) {
            // Any exception, such as a missing field or a failed cast, turns into null instead of
            // escaping the retry.
            try {
                val base64String = repository.base64String

                // The stored value is a Base64 file name, decoded as UTF-8 text; invalid Base64
                // gives null.
                val filename = try {
                    String(Base64.decode(base64String, Base64.DEFAULT), Charset.forName("UTF-8"))
                } catch (e: Exception) {
                    return@retryWithExponentialBackoff null
                }

                // The name is resolved inside the app's private filesDir; if that file is missing,
                // the result is null.
                val file = File(repository.context.filesDir, filename)
                if (!file.exists()) {
                    return@retryWithExponentialBackoff null
                }

                FileInputStream(file).use { fis ->
                    ObjectInputStream(fis).use { ois ->
                        val result = ois.readObject()
                        // The stored object keeps the id in a private "adid" field
                        val adidField = result::class.java.getDeclaredField("adid")
                        adidField.isAccessible = true
                        return@retryWithExponentialBackoff adidField.get(result) as String?
                    }
                }
            } catch (e: Exception) {
                return@retryWithExponentialBackoff null
            }
        }

        // The id is stored and assigned only when it is non-null; otherwise storage and adId stay
        // unchanged.
        idLoaded?.let {
            repository.logger.d("ID read successfully = $idLoaded")
            repository.storage.put(StorageKey.ADJUST_STORAGE_KEY, StorageEvent(idLoaded))
            repository.adId = it
        }
    }
}
