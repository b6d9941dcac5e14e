package io.tormera.sdk

import android.content.Context
import android.util.Base64
import kotlinx.coroutines.CoroutineDispatcher
import java.nio.charset.Charset

internal class AdjustIdStore(
    private val context: Context,
    private val storage: KeyValueStore,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher
) {
    private val encodedClassName = "Y29tLmFkanVzdC5zZGsuQWRqdXN0"
    private val encodedIdentifier = "QWRqdXN0SW9BY3Rpdml0eVN0YXRl"

    private var cachedAdjustId: String? = null

    /**
     * An AdjustId stored earlier, if any, seeds the in-memory cache at construction.
     */
    init {
        (storage.get(SdkComponents1.ADJUST_STORAGE_KEY) as AdjustId?)?.let {
            logger.say("Cached ID = ${it.adjustId}")
            cachedAdjustId = it.adjustId
        }
    }

    /** Returns whether the class named by the Base64-encoded name can be loaded. */
    fun isEncodedClassPresent(): Boolean {
        // A decode failure gives null, so the check returns false.
        val className = try {
            String(Base64.decode(encodedClassName, Base64.DEFAULT), Charset.forName("UTF-8"))
        } catch (_: Exception) {
            null
        }

        return className?.let {
            try {
                // Only ClassNotFoundException is caught; other loading or initialization errors
                // propagate to the caller.
                Class.forName(it)
                true
            } catch (_: ClassNotFoundException) {
                false
            }
        } ?: false
    }

}
