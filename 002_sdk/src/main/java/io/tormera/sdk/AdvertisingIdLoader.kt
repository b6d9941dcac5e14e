/*
 * Reads an identifier from a Java-serialized state file in the app's files directory and keeps it
 * on the owning store. The read is retried with backoff, and only a non-null result reaches
 * storage and the in-memory cache.
 */
package io.tormera.sdk

import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.ObjectInputStream
import java.nio.charset.Charset

internal class AdvertisingIdLoader(private val owner: AdjustIdStore) {

    suspend fun load() {
        // Every failure inside the block, such as a bad name, a missing file or a failed read or
        // cast, yields null instead of throwing.
        val id = RetryHelper.retryWithExponentialBackoff(owner.logger, 10, 100L, 2000L) {
            var fis: FileInputStream? = null
            var ois: ObjectInputStream? = null
            try {
                // The state file name is stored Base64-encoded; the adid is read reflectively from the deserialized state
                val fileName = try {
                    String(Base64.decode(owner.encodedIdentifier, Base64.DEFAULT), Charset.forName("UTF-8"))
                } catch (e: Exception) {
                    return@retryWithExponentialBackoff null
                }
                val file = File(owner.context.filesDir, fileName)
                if (!file.exists()) return@retryWithExponentialBackoff null
                fis = FileInputStream(file)
                ois = ObjectInputStream(fis)
                val adjustState = ois.readObject()
                val adidField = adjustState.javaClass.getDeclaredField("adid")
                adidField.isAccessible = true
                adidField.get(adjustState) as String?
            } catch (e: Exception) {
                null
            } finally {
                // The object stream wraps the file stream, so it is closed first.
                ois?.close()
                fis?.close()
            }
        }
        // If every attempt yields null, storage and cache stay unchanged.
        if (id != null) {
            owner.logger.d("ID read successfully = $id")
            owner.storage.put(StorageKey.ADJUST_STORAGE_KEY, AdjustId(id))
            owner.cachedAdjustId = id
        }
    }
}
