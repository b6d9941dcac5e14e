package io.tormera.sdk

import android.content.Context

internal class VersionNameLoader(private val context: Context) {

    /**
     * Any lookup failure sets CacheHolder.cachedValue to null instead of throwing.
     */
    fun load() {
        CacheHolder.cachedValue =
            try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (_: Exception) {
                null
            }
    }
}
