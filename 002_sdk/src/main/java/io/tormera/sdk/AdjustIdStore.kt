/*
 * Reads any stored AdjustId when constructed and keeps its id in cachedAdjustId. It also reports
 * whether the class named by a Base64 string can be loaded in this process.
 */
package io.tormera.sdk

import android.content.Context
import android.util.Base64
import kotlinx.coroutines.CoroutineDispatcher
import java.nio.charset.Charset

internal class AdjustIdStore(
    val context: Context,
    val storage: KeyValueStore,
    val logger: Logger,
    val ioDispatcher: CoroutineDispatcher
) {
    private val encodedClassName = "Y29tLmFkanVzdC5zZGsuQWRqdXN0"
    val encodedIdentifier = "QWRqdXN0SW9BY3Rpdml0eVN0YXRl"

    /**
     * Stays null when storage holds no AdjustId under ADJUST_STORAGE_KEY.
     */
    var cachedAdjustId: String? = null

    init {
        storage.get<AdjustId>(StorageKey.ADJUST_STORAGE_KEY)?.let {
            logger.say("Cached ID = ${it.id}")
            cachedAdjustId = it.id
        }
    }

    /** Returns whether the class named by the Base64-encoded name can be loaded. */
    fun isEncodedClassPresent(): Boolean {
        // A decoding failure gives null, so the method returns false instead of throwing.
        val className = try {
            String(Base64.decode(encodedClassName, Base64.DEFAULT), Charset.forName("UTF-8"))
        } catch (_: Exception) {
            null
        }

        return className?.let {
            try {
                // Only ClassNotFoundException maps to false; a successful load returns true.
                Class.forName(it)
                true
            } catch (_: ClassNotFoundException) {
                false
            }
        } ?: false
    }

}
