/*
 * Renders the fullscreen ad UI, passing in the activity's view model, its back-press handler and
 * the handled value from the ad data.
 */
package io.tormera.sdk.open.ads

import androidx.compose.runtime.Composable
import io.tormera.sdk.AdCommunication
import io.tormera.sdk.FullscreenAdActivityUi

@Composable
internal fun AdContentLambda(activity: AdActivity, communication: AdCommunication) {
    FullscreenAdActivityUi(
        activity = activity,
        viewModel = activity.viewModel,
        backPressHandler = activity.backPressHandler,
        handled = communication.adData.handled
    )
}
