/*
 * Draws the ad playback overlay inside a Box. It shows a bottom progress bar once the view model
 * reports ready. During PLAYBACK it also shows a column with the skip button at the top and the
 * mute toggle below it. Skip routes to the view model's back-press handling for the given
 * activity, and mute calls toggleMute. Each control group is padded by a rect that starts empty
 * and is then replaced by whatever onPaddingReported delivers through fullscreenUIManager.
 */
package io.tormera.sdk

import android.app.Activity
import android.graphics.Rect
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag

@Composable
internal fun BoxScope.playbackControls(
    activity: Activity,
    viewModel: TormeraAdViewModel,
    fullscreenUIManager: CutoutPaddingHelper,
) {
    // The Boolean is captured once when first composed. If the view model becomes ready later, the
    // progress bar does not appear unless this composable leaves and re-enters composition.
    val viewModelIsReady: Boolean = remember { viewModel.isReady }

    if (viewModelIsReady) {
        // The derived state is created once and recomputes whenever any state that ProgressRatio
        // reads changes.
        PlaybackProgressBar(
            modifier = Modifier.align(Alignment.BottomCenter),
            progressPercentageState = remember { derivedStateOf(ProgressRatio(viewModel)) }
        )
    }


    // The State object itself is remembered, not its value, so reading screenState.value below
    // subscribes to changes and recomposes the controls when the load state moves into or out of
    // PLAYBACK.
    val screenState: State<LoadState> = remember { viewModel.screenState }

    if (screenState.value == LoadState.PLAYBACK) {
        skipAndMuteControls(
            fullscreenUIManager = fullscreenUIManager,
            isVideoMuted = viewModel.isMuted,
            isSkipButtonEnabled = viewModel.canSkip,
            onSkipClick = {
                viewModel.onBackPressed(activity)
            },
            onMuteToggle = {
                viewModel.toggleMute()
            },
        )
    }
}

@Composable
internal fun skipAndMuteControls(
    fullscreenUIManager: CutoutPaddingHelper,
    isVideoMuted: State<Boolean?>,
    isSkipButtonEnabled: State<Boolean>,
    onSkipClick: () -> Unit,
    onMuteToggle: () -> Unit,
) {
    val context = LocalContext.current
    // The tablet check runs only on first composition, so the padding scale chosen below stays
    // fixed afterwards.
    val usesBigScaleFactor = remember {
        isTablet(context)
    }

    // Layout rects of the skip and mute controls start empty and are reset on orientation change
    val config = LocalConfiguration.current
    // A fresh Rect is built on every recomposition, but it only seeds the two states when they are
    // first created or when orientation changes.
    val rect = Rect(0, 0, 0, 0)
    val skipLayoutRect = remember(config.orientation) { mutableStateOf(rect) }
    val muteLayoutRect = remember(config.orientation) { mutableStateOf(rect) }

    val rectPadding = remember {
        // The values map to Rect(left, top, right, bottom). On a tablet the padding is 30, 50, 30,
        // 40. Otherwise it is 20, 30, 20, 20. The top always gets 10 more than the bottom.
        val skipControlsTopBottomPadding = if (usesBigScaleFactor) 40 else 20
        val skipControlsStartEndPadding = if (usesBigScaleFactor) 30 else 20
        Rect(
            skipControlsStartEndPadding,
            skipControlsTopBottomPadding + 10,
            skipControlsStartEndPadding,
            skipControlsTopBottomPadding
        )
    }

    Column(
        modifier = Modifier
            .fillMaxHeight()
            .paddingFromRect(rectPadding),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        // The reported padding is written back into skipLayoutRect. This recomposes the row with
        // that padding and passes it again as the next default.
        Row(modifier = Modifier
                .paddingFromRect(skipLayoutRect.value)
                .onPaddingReported(
                    defaultPadding = skipLayoutRect.value,
                    fullscreenUIManager = fullscreenUIManager,
                ) {
                    skipLayoutRect.value = it
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            if (isSkipButtonEnabled.value) {
                CountdownFadeButton(
                    modifier = Modifier
                        .testTag("playbackSkipButton_AdActivity"),
                    resourceId = R.drawable.skip,
                    delayMillis = 0,
                    visible = true,
                    onClick = onSkipClick
                )
            }
        }

        Column(
            modifier = Modifier
                .paddingFromRect(muteLayoutRect.value)
                .onPaddingReported(
                    defaultPadding = muteLayoutRect.value,
                    fullscreenUIManager = fullscreenUIManager,
                ) { muteLayoutRect.value = it },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null mute state hides the button entirely. A true state shows the sound_off icon
            // with the "playbackUnmuteButton" tag.
            isVideoMuted.value?.let {
                ProgressIconButton(
                    modifier = Modifier
                        .alpha(0.4f)
                        .testTag("playback" + (if (it) "Unmute" else "Mute") + "Button_AdActivity"),
                    onClick = { onMuteToggle() },
                    resourceId = if (it) R.drawable.sound_off else R.drawable.sound
                )
            }
        }
    }
}
