/*
 * Shows the in-app browser on a white full-size surface. It renders the url from the intent's
 * BROWSER_URL_EXTRA together with the activity's current loading state.
 */
package io.tormera.sdk.open.ads

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
internal fun BrowserScreenBody(activity: BrowserActivity) {
    androidx.compose.material.Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
        val url = activity.intent.getStringExtra("BROWSER_URL_EXTRA")
        // A missing or empty url closes the activity instead of rendering anything.
        if (url.isNullOrEmpty()) {
            activity.finish()
        } else activity.renderContent(url, activity.loadingState.value)
    }
}
