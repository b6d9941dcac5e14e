/*
 * Root composable set by AdActivity: a full-size surface painted with the theme background colour
 * that holds the ad content, so the ad UI fills the screen.
 */
package io.tormera.sdk.open.ads

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.tormera.sdk.AdCommunication

@Composable
internal fun AdSurfaceLambda(activity: AdActivity, communication: AdCommunication) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colors.background) {
        AdContentLambda(activity = activity, communication = communication)
    }
}
