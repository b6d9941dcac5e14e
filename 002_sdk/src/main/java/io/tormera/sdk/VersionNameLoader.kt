package io.tormera.sdk

import android.content.Context

/** Loads the app's version name into the cache. */
private class VersionNameLoader internal constructor(private val context: Context) {
    /** Retrieves and caches the version name (or null on failure). */
    suspend fun load() {
        // Any exception stores null, replacing whatever version name was cached before.
        val versionName =
            try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (_: Exception) {
                null
            }
        Cache.cachedValue = versionName
    }
}
