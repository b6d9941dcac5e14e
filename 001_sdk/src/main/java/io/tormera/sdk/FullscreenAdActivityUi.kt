/*
 * Composes the fullscreen ad screen with the player content underneath and, on top, either an HTML
 * overlay or the native fullscreen UI, followed by the reward dialogs. A remembered
 * PlaybackController decides whether the overlay is visible. On fallback it tracks an analytics
 * event and switches the ad to native rendering. Taps open the fullscreen call to action only
 * while the overlay is hidden and inside the region allowed for the current layout mode.
 */
package io.tormera.sdk

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag

internal object FullscreenAdActivityUi {

    @Composable
    fun Content(
        activity: Activity,
        viewModel: AdViewModel,
        fullscreenUIManager: AdFullscreenUIManager,
        htmlOverlayUrl: String?
    ) {
        val coroutineScope = rememberCoroutineScope()
        // remember has no keys, so one controller is built per composition lifetime and keeps the
        // first htmlOverlayUrl and scope even if they change later.
        val controller = remember {
            PlaybackController(
                initiallyVisible = htmlOverlayUrl != null,
                coroutineScope = coroutineScope,
                logger = Logger(tagOf(PlaybackController::class.java)),
                freezeWatchdogTimeoutMs = 2_000,
                onFallback = { reason, detailedReason ->
                    viewModel.communication.analytics.get().trackEvent(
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

        // This snapshot selects the overlay or native UI and hides the fullscreen UI in the reward
        // dialogs, while the tap handler reads the value again at tap time.
        val htmlVisible = controller.visible.value

        Box(modifier = PointerInputModifier.onTap(Modifier.testTag("adFullscreenArea_AdActivity")) { touchPoint, offset, size ->
            val tapAllowed = !controller.visible.value
            val layoutMode = viewModel.playbackState.value
            if (tapAllowed && isTapInside(offset, size.width.toFloat(), size.height.toFloat(), layoutMode)) {
                viewModel.showFullscreenCta(activity, touchPoint)
            }
        }) {
            // The player is drawn first, so the overlay or the fullscreen screen stacks above it
            // inside the Box.
            viewModel.adPlayer.renderContent(visible = viewModel.isInteractionBlocked())()

            // The overlay needs both a URL and a visible controller; otherwise the native
            // fullscreen screen is shown.
            if (htmlOverlayUrl != null && htmlVisible) {
                HtmlOverlay(
                    activity = activity,
                    viewModel = viewModel,
                    controller = controller,
                    url = htmlOverlayUrl
                )
            } else {
                FullscreenScreen(activity, viewModel, fullscreenUIManager)
            }
        }

        RewardDialogs(activity, viewModel, showFullscreenUI = !htmlVisible)
    }

    // Rtb accepts taps in the bottom-right quarter, VideoResource in the centre half of the area.
    fun isTapInside(offset: Offset, width: Float, height: Float, layoutMode: LayoutMode?): Boolean =
        when (layoutMode) {
            // With width 1000 and height 2000, a tap at (600, 1200) is accepted and a tap at (400,
            // 1200) is rejected.
            LayoutMode.Rtb -> offset.x >= width / 2 && offset.y >= height / 2
            // With width 1000, x must fall within 250..750, and the y range is built the same way
            // from the height.
            LayoutMode.VideoResource -> offset.x in (width / 4)..(width * 3 / 4)
                    && offset.y in (height / 4)..(height * 3 / 4)
            // Without a layout mode, no tap is accepted.
            null -> false
        }
}
