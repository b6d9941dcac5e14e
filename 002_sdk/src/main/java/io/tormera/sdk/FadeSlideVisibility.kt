/*
 * Wraps Compose AnimatedVisibility in two presets: a fade driven by a plain Boolean, and a
 * vertical slide driven by a MutableTransitionState with offsets from SlideEnterOffset and
 * SlideExitOffset.
 */
package io.tormera.sdk

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun fadeVisibility(
    modifier: Modifier = Modifier,
    visible: Boolean,
    durationMillis: Int = 200,
    content: @Composable AnimatedVisibilityScope.() -> Unit
) {
    // Enter and exit share one tween length, so the 200 ms default fades 200 ms each way.
    AnimatedVisibility(
        modifier = modifier,
        visible = visible,
        enter = fadeIn(animationSpec = tween(durationMillis)),
        exit = fadeOut(animationSpec = tween(durationMillis)),
        content = content
    )
}

@Composable
fun slideVisibility(
    modifier: Modifier = Modifier,
    visible: MutableTransitionState<Boolean>,
    durationMillis: Int = 400,
    content: @Composable AnimatedVisibilityScope.() -> Unit
) {
    // With a transition state starting at false and targetState set to true, the slide runs on
    // first composition. Positive offsets make content enter from below and leave downward.
    AnimatedVisibility(
        modifier = modifier,
        visibleState = visible,
        enter = slideInVertically(animationSpec = tween(durationMillis), initialOffsetY = SlideEnterOffset),
        exit = slideOutVertically(animationSpec = tween(durationMillis), targetOffsetY = SlideExitOffset),
        content = content
    )
}
