package io.tormera.sdk

// Reads a string value from the given shared preferences file, or null when absent
internal class SharedPrefStringReader(
    private val store: AppsFlyerIdManager,
    private val prefsName: String,
    private val key: String,
) : suspend () -> String? {

    /**
     * The read runs at once on the caller's thread and never suspends. Returns the string, or
     * null when the key is missing.
     */
    override suspend fun invoke(): String? {
        // Mode 0 is Context.MODE_PRIVATE.
        return store.context.getSharedPreferences(prefsName, 0)
            .getString(key, null)
    }
}
