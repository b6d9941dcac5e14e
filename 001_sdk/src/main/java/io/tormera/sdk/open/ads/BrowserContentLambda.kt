/*
 * Finishes the browser activity when its URL extra is null or empty, otherwise renders that URL
 * with the current loading state.
 */
package io.tormera.sdk.open.ads

import androidx.compose.runtime.Composable

@Composable
internal fun BrowserContentLambda(activity: BrowserActivity) {

    val url = activity.intent.getStringExtra("BROWSER_URL_EXTRA")

    if (url.isNullOrEmpty()) {
        activity.finish()
        return
    }

    activity.renderContent(url, activity.loadingState.value)
}
