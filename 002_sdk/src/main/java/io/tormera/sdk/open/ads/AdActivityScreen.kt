package io.tormera.sdk.open.ads

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import io.tormera.sdk.AdActivityViewModel
import io.tormera.sdk.AdOverlayScreen
import io.tormera.sdk.ClickSource
import io.tormera.sdk.AdScreen
import io.tormera.sdk.Advertising
import io.tormera.sdk.LoadState
import io.tormera.sdk.PermissionCallback
import io.tormera.sdk.PrivacyInfoButton
import io.tormera.sdk.ShowAdOverlay
import io.tormera.sdk.playbackControls
import io.tormera.sdk.trackPointerOffset

@Composable
internal fun AdActivityScreenBody(
    activity: AdActivity,
    viewModel: AdActivityViewModel,
) {
    androidx.compose.material.Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colors.background,
    ) {
        Box(modifier = Modifier
            .testTag("adFullscreenArea_AdActivity")
            .trackPointerOffset { action, offset, size ->
                // Taps inside the tap zone of a non-MRAID ad count as a fullscreen click
                if (!AdActivity.isInsideTapZone(
                        activity = activity,
                        x = offset.x,
                        y = offset.y,
                        containerWidth = size.width,
                        containerHeight = size.height,
                        loadState = viewModel.screenState.value
                    )
                ) return@trackPointerOffset

                // Kept ahead of the MRAID check below, which reads viewModel.communication.
                if (!viewModel.isInitialized) return@trackPointerOffset
                if (viewModel.communication.ad.contentType.getType() == Advertising.AdType.MRAID) return@trackPointerOffset
                // A tap during the debounce window is dropped, so one gesture triggers show at
                // most once.
                if (viewModel.isDebouncing.value) {
                    return@trackPointerOffset
                }
                // Tapping after the ad has ended stops the end timer before the click is handled.
                if (viewModel.isEnded.value) viewModel.cancelEndTimer()
                val productMeta = viewModel.productMeta.value
                // Only the ENDSCREEN state reports the endscreen placement. Every other load state
                // counts as a video click.
                val clickSource = when {
                    viewModel.screenState.value == LoadState.ENDSCREEN -> {
                        ClickSource.FULLSCREEN_CTA_ENDSCREEN
                    }

                    else -> ClickSource.FULLSCREEN_CTA_VIDEO
                }

                viewModel.fullscreenBehaviour.show(
                    adActivity = activity,
                    pointerEvent = action,
                    adPlacement = clickSource,
                    callback = PermissionCallback(
                        activityViewModel = viewModel,
                        adActivity = activity
                    )
                )
                // Interactive ads stay open and only start a debounce. Otherwise the click
                // requests finishing and pauses playback.
                if (viewModel.isInteractive.value) {
                    viewModel.startDebounce()
                } else {
                    viewModel.finishRequested.value = true
                    viewModel.pauseAd()
                }
            }) {
            // Box draws its children in order, so controls and overlays come after the content and
            // sit above it.
            viewModel.adPlayer.getContent(viewModel.isAnyOverlayVisible()).invoke()
            playbackControls(this, activity, viewModel, activity.eventBridge)
            ShowAdOverlay(this, activity, viewModel, activity.eventBridge) { viewModel.onGesture(activity, it) }
            // Opening privacy info pauses the ad and shows the loading state.
            PrivacyInfoButton(this, activity.eventBridge) {
                viewModel.pauseAd()
                viewModel.loading.value = true
            }
        }
        // These are drawn after the tap-tracking Box, so they sit above the whole fullscreen area.
        AdOverlayScreen.AdOverlay(activity, activityViewModel = viewModel)
        AdScreen(viewModel, activity.eventBridge) {
            viewModel.onGesture(activity, it)
        }
    }
}
