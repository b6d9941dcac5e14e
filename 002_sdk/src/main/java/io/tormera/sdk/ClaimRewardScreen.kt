/*
 * Draws the claim-rewards screen from the view model's Compose state and finishes the hosting
 * activity once the fade-out has ended. Reading each state's value during composition makes the
 * screen recompose whenever the view model changes it. Closing starts outside this function:
 * setting the transition state's target to false plays the exit, and the effect then finishes the
 * activity. ClaimRewardTheme supplies the MaterialTheme colours and typography that the screen
 * reads.
 */
package io.tormera.sdk

import android.app.Activity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * The claim-rewards screen: the unclaimed rewards, a claim button (online only, hidden with
 * auto-claim) and a close button once the close delay has passed. The activity finishes when the
 * exit transition has played.
 */
@Composable
internal fun ClaimRewardScreen(
    viewModel: ClaimRewardViewModel,
    onClose: () -> Unit,
    transitionState: MutableTransitionState<Boolean>,
    onClaim: () -> Unit,
) {
    // The as? cast yields null when LocalContext is not itself an Activity, for example a
    // ContextWrapper around one. In that case finish is skipped.
    val activity = LocalContext.current as? Activity
    // The keys rerun the effect when the animation settles or the shown state flips. Without them
    // it would run only once and never see the exit end.
    LaunchedEffect(transitionState.isIdle, transitionState.currentState) {
        // Idle with current and target both false means the fade-out has finished and no re-entry
        // is pending. A state created as false would finish the activity at once.
        if (transitionState.isIdle && !transitionState.currentState && !transitionState.targetState) {
            activity?.finish()
        }
    }
    // The content stays composed until the fade-out ends, which is when currentState turns false.
    AnimatedVisibility(visibleState = transitionState, enter = fadeIn(), exit = fadeOut()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colors.background),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = stringResource(R.string.claim_rewards_title),
                    color = MaterialTheme.colors.onBackground,
                    style = MaterialTheme.typography.h6,
                )
                // Reading rewardItems here redraws the rows when loadRewards assigns the list. An
                // empty list draws no rows.
                viewModel.rewardItems.value.forEach { reward ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            painter = painterResource(R.drawable.reward),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                        )
                        Spacer(modifier = Modifier.size(8.dp))
                        Text(
                            text = reward.createRequestProvider().name,
                            color = MaterialTheme.colors.onBackground,
                        )
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                // isOnline starts true, so the notice appears only after the view model or
                // NetworkStatusListener sets it to false.
                if (!viewModel.isOnline.value) {
                    Text(
                        text = stringResource(R.string.claim_rewards_error_no_connection),
                        color = MaterialTheme.colors.onBackground,
                    )
                }
                if (!viewModel.autoClaimState.value) {
                    // The first two conditions match the checks claimRewards makes before it
                    // returns early, so the button is disabled exactly when a tap would do
                    // nothing.
                    Button(
                        onClick = onClaim,
                        enabled = viewModel.isOnline.value && !viewModel.isClaiming.value &&
                            viewModel.rewardItems.value.isNotEmpty(),
                    ) {
                        Text(text = stringResource(R.string.claim_rewards_claim))
                    }
                }
                // isCloseVisible starts false and is set from showCloseButton only after the
                // countdown ends. With showCloseButton false, the button never appears.
                if (viewModel.isCloseVisible.value) {
                    TextButton(onClick = onClose) {
                        Text(
                            text = stringResource(R.string.claim_rewards_close),
                            color = MaterialTheme.colors.onBackground,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The SDK's colours and type for the claim screen. Material 1 has no dynamic colours, so
 * [dynamicColor] changes nothing.
 */
@Composable
internal fun ClaimRewardTheme(
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Always the light palette, whatever the system's dark mode.
    MaterialTheme(
        colors = ThemeProvider.lightColors,
        typography = AppTypography.typography,
        content = content,
    )
}
