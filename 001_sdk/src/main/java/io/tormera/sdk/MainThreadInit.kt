package io.tormera.sdk

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainThreadInit(private val appContext: Context) {
    suspend fun run() {
        // VersionNameLoader runs on the main dispatcher; run suspends until it finishes.
        withContext(Dispatchers.Main) {
            VersionNameLoader(appContext).run()
        }
    }
}
