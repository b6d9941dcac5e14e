/*
 * Draws the fullscreen ad screen in Compose and sends taps that land in the tap zone to the
 * fullscreen call-to-action. The body stacks the ad player's content first. Above it goes either
 * an html overlay driven by a PlaybackController or the native controls, overlay and privacy
 * button. The overlay and ad screens go on top. When the controller falls back, it tracks an
 * analytics event and switches the ad's render type to native. showFullscreenCta passes several
 * guards, picks the click source from the load state and opens the fullscreen behaviour. It then
 * either debounces or asks the screen to finish.
 */
package io.tormera.sdk.open.ads

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import io.tormera.sdk.AdActivityViewModel
import io.tormera.sdk.AdOverlayScreen
import io.tormera.sdk.ClickSource
import io.tormera.sdk.AdScreen
import io.tormera.sdk.Advertising
import io.tormera.sdk.AnalyticEventMeta
import io.tormera.sdk.ClassNameUtils
import io.tormera.sdk.GestureType
import io.tormera.sdk.HtmlOverlay
import io.tormera.sdk.LoadState
import io.tormera.sdk.PermissionCallback
import io.tormera.sdk.PlaybackController
import io.tormera.sdk.RenderType
import io.tormera.sdk.TaggedLogger
import io.tormera.sdk.PrivacyInfoButton
import io.tormera.sdk.ShowAdOverlay
import io.tormera.sdk.playbackControls
import io.tormera.sdk.trackPointerOffset

@Composable
internal fun AdActivityScreenBody(
    activity: AdActivity,
    viewModel: AdActivityViewModel,
) {
    // The ad's downloaded html overlay, if it has one, draws the controls instead of the native
    // ones until it falls back.
    val htmlOverlayPath = remember {
        (viewModel.communication.ad.advertising.htmlOverlay as? Advertising.Asset.Path)?.assetPath
    }
    // This scope belongs to this composition, so work the controller launches in it is cancelled
    // when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Built once and not keyed, so a later change does not reset initial visibility.
    val controller = remember {
        // Given a 2,000 ms readyTimeoutMs. On fallback it tracks an html_overlay_fallback event
        // with the reason code and detail, then sets the ad's render type to NATIVE.
        PlaybackController(
            initialVisible = htmlOverlayPath != null,
            scope = coroutineScope,
            logger = TaggedLogger(ClassNameUtils.getSimpleClassName(PlaybackController::class.java)),
            readyTimeoutMs = 2_000,
            onFallback = { reason, detailedReason ->
                viewModel.communication.repository.analytics.trackEventWithData(
                    AnalyticEventMeta(
                        "html_overlay_fallback",
                        mapOf(
                            "reason" to reason.code,
                            "detailed_reason" to detailedReason
                        )
                    ),
                    viewModel.communication.ad
                )
                viewModel.communication.ad.renderType = RenderType.NATIVE
            }
        )
    }
    // Reading the value during composition makes the screen recompose when the controller hides
    // the overlay, which swaps in the native controls.
    val htmlVisible = controller.visible.value

    androidx.compose.material.Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colors.background,
    ) {
        Box(modifier = Modifier
            .testTag("adFullscreenArea_AdActivity")
            .trackPointerOffset { action, offset, size ->
                // The html overlay handles its own taps.
                if (controller.visible.value) return@trackPointerOffset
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

                // Reached only for taps inside the zone while the overlay is hidden.
                // showFullscreenCta applies its own further checks.
                showFullscreenCta(activity, viewModel, action)
            }) {
            // Drawn first, so every control below sits above the video. The player is told whether
            // any overlay is visible.
            viewModel.adPlayer.getContent(viewModel.isAnyOverlayVisible()).invoke()
            // The native controls show whenever there is no overlay path or the controller has
            // hidden the overlay.
            if (htmlOverlayPath != null && htmlVisible) {
                HtmlOverlay(
                    activity = activity,
                    viewModel = viewModel,
                    controller = controller,
                    url = htmlOverlayPath
                )
            } else {
                playbackControls(activity, viewModel, activity.eventBridge)
                ShowAdOverlay(activity, viewModel, activity.eventBridge) { viewModel.onGesture(activity, it) }
                // Opening the privacy info pauses the ad and sets the loading flag.
                PrivacyInfoButton(activity.eventBridge) {
                    viewModel.pauseAd()
                    viewModel.loading.value = true
                }
            }
        }
        // These are drawn after the tap-tracking Box, so they sit above the whole fullscreen area.
        // The html overlay draws its own no-internet dialog.
        AdOverlayScreen.AdOverlay(activity, viewModel = viewModel, visible = !htmlVisible)
        // Drawn last, so it sits above everything else in the Surface. Its gestures go to the view
        // model the same way as the native overlay's.
        AdScreen(viewModel, activity.eventBridge) {
            viewModel.onGesture(activity, it)
        }
    }
}

/** The tap zone of a container measured in whole pixels. */
private fun AdActivity.Companion.isInsideTapZone(
    activity: AdActivity, x: Float, y: Float, containerWidth: Int, containerHeight: Int, loadState: LoadState?,
) = isInsideTapZone(activity, x, y, containerWidth.toFloat(), containerHeight.toFloat(), loadState)

/**
 * A full-screen CTA tap (a tap in the tap zone, or on the video in the html overlay).
 */
internal fun showFullscreenCta(activity: Activity, viewModel: AdActivityViewModel, action: GestureType) {
    // Taps are ignored before the view model is initialized, on MRAID ads, and while a debounce
    // from an earlier tap is running.
    if (!viewModel.isInitialized) return
    if (viewModel.communication.ad.advertising.type == Advertising.AdType.MRAID) return
    if (viewModel.isDebouncing.value) {
        return
    }
    // A tap after the ad has ended cancels the end timer before the CTA opens.
    if (viewModel.isEnded.value) viewModel.cancelEndTimer()
    val productMeta = viewModel.productMeta.value
    // For example, a tap while screenState is ENDSCREEN reports FULLSCREEN_CTA_ENDSCREEN. Any
    // other state, including null, reports FULLSCREEN_CTA_VIDEO.
    val clickSource = when {
        viewModel.screenState.value == LoadState.ENDSCREEN -> {
            ClickSource.FULLSCREEN_CTA_ENDSCREEN
        }

        else -> ClickSource.FULLSCREEN_CTA_VIDEO
    }

    viewModel.fullscreenBehaviour.show(
        activity,
        action,
        clickSource,
        PermissionCallback(viewModel, activity)
    )
    // Interactive ads stay open and only start a debounce to block repeat taps. Otherwise the
    // screen is flagged to finish and playback is paused.
    if (viewModel.isInteractive.value) {
        viewModel.startDebounce()
    } else {
        viewModel.finishRequested.value = true
        viewModel.pauseAd()
    }
}
