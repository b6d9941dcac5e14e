/*
 * Runs VersionNameLoader's load on the main dispatcher and suspends the caller until it returns.
 */
package io.tormera.sdk

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainThreadInit(private val appContext: Context) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // withContext resumes on the caller's dispatcher afterwards.
        withContext(Dispatchers.Main) {
            VersionNameLoader(appContext).load()
        }
    }
}
