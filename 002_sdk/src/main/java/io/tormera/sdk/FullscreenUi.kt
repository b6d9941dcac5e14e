/*
 * Shows caller content in a white, top-rounded sheet anchored to the bottom of a full-screen
 * overlay, with a close button placed over the sheet. The sheet slides in 500 ms after first
 * composition, and the close button fades in after 2 seconds. Tapping the overlay or the button
 * starts one shared lazy coroutine that slides the sheet out, waits the same 500 ms, and then
 * calls onClose. The overlay's padding is held as a Rect state that starts at zero and is replaced
 * by whatever onPaddingReported delivers through fullscreenUIManager.
 */
package io.tormera.sdk

import android.graphics.Rect
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun FullscreenOverlay(
    fullscreenUIManager: FullscreenUiManager,
    onClose: () -> Unit,
    content: @Composable () -> Unit,
) {
    val configuration = LocalConfiguration.current
    val isLandscape = isLandscape(configuration.orientation)
    val screenWidth = configuration.screenWidthDp.dp
    val screenHeight = configuration.screenHeightDp.dp
    // The sheet is as wide as the shorter screen side, so on an 800x400 dp landscape screen it is
    // 400 dp wide.
    val modalWidth = if (screenWidth < screenHeight) screenWidth else screenHeight
    val animationDurationMillis = 500

    // Starting at false keeps the sheet hidden until the effect below sets the target to true
    // after 500 ms.
    val visibleState = remember { MutableTransitionState(false) }
    // Started lazily once the user dismisses the overlay: hides the sheet, then closes.
    val closeAction = remember { CoroutineScope(Dispatchers.Main).launch(start = CoroutineStart.LAZY) {
        visibleState.targetState = false
        delay(animationDurationMillis.toLong())
        onClose()
    } }
    LaunchedEffect(Unit) {
        delay(animationDurationMillis.toLong())
        visibleState.targetState = true
    }

    // Until this flag turns true after 2000 ms, taps on the overlay are ignored and the close
    // button stays hidden.
    val closeButtonVisible = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        delay(2000)
        closeButtonVisible.value = true
    }

    // Starts at an all-zero Rect, which means no padding. It is both applied as padding and passed
    // as the default to onPaddingReported, so each reported value replaces it and triggers
    // recomposition.
    val paddedOverlayRect = remember { mutableStateOf(Rect(0, 0, 0, 0)) }

    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        val overlayModifier =
            Modifier
                .fillMaxSize()
                .clickableNoRipple {
                    if (closeButtonVisible.value) {
                        // The job is lazy and runs only once, so repeated taps after the first do
                        // not restart the close sequence.
                        closeAction.start()
                    }
                }
                .paddingFromRect(paddedOverlayRect.value)
                .onPaddingReported(
                    defaultPadding = paddedOverlayRect.value,
                    fullscreenUIManager = fullscreenUIManager,
                ) { insets ->
                    paddedOverlayRect.value = insets
                }
        Box(modifier = overlayModifier) {
            // In portrait, a 40 dp top gap keeps the full-height sheet from reaching the top edge.
            val topPadding = if (isLandscape) 0.dp else 40.dp
            slideVisibility(
                modifier = Modifier
                    .padding(top = topPadding)
                    .align(Alignment.BottomCenter)
                    .fillMaxHeight()
                    .width(modalWidth),
                visible = visibleState,
                durationMillis = animationDurationMillis,
            ) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                            .background(Color.White)
                    ) {
                        content()
                        // Because it is declared after content in the same Box, the button is
                        // drawn above the content. It triggers the same closeAction job as an
                        // overlay tap.
                        CloseButton(
                            visible = closeButtonVisible.value,
                            onClick = JobStarter(closeAction)
                        )
                    }
                }
        }
    }
}

/**
 * Pins the button to the top-end corner with equal padding on all four sides. On tablets it uses a
 * 32 dp icon with 15 padding, otherwise a 27 dp icon with 10 padding, and it fades over 500 ms.
 */
@Composable
internal fun BoxScope.CloseButton(
    visible: Boolean,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    // Wrapped in remember so the tablet check runs once and is kept across recompositions.
    val isLargeScreen = remember { isTablet(context) }
    val closeIconPaddingDp = if (isLargeScreen) 15 else 10
    val closeIconSizeDp = if (isLargeScreen) 32.dp else 27.dp
    fadeVisibility(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .paddingFromRect(
                Rect(
                    closeIconPaddingDp,
                    closeIconPaddingDp,
                    closeIconPaddingDp,
                    closeIconPaddingDp
                )
            )
            .size(closeIconSizeDp),
        visible = visible,
        durationMillis = 500,
    ) {
            // The test tag lets UI tests find the close button.
            ProgressIconButton(
                modifier = Modifier
                    .testTag(
                        "draggableAppSheetCloseButton_TormeraAd"
                    ),
                onClick = onClick,
                countdownSeconds = 0,
                resourceId = R.drawable.baseline_close,
            )
        }
}
