/*
 * Full-size white surface that wraps the browser content composable for the given BrowserActivity.
 */
package io.tormera.sdk.open.ads

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
internal fun BrowserSurfaceLambda(activity: BrowserActivity) {
    Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
        BrowserContentLambda(activity = activity)
    }
}
