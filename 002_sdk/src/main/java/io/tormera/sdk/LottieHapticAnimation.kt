/*
 * Plays a raw-resource Lottie animation in Compose and pairs it with a long-press haptic pulse.
 * Each change of shouldShow's value restarts the animation from its start at 1.5x speed and, once
 * it finishes, waits 300 ms before the haptic fires. A second effect plays the composition when it
 * loads or changes. Both effects drive one shared animatable whose progress the drawn
 * LottieAnimation reads.
 */
package io.tormera.sdk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieAnimatable
import com.airbnb.lottie.compose.rememberLottieComposition
import com.airbnb.lottie.compose.resetToBeginning
import kotlinx.coroutines.delay

object LottieHapticAnimation {
    @JvmStatic
    @Composable
    fun AnimatedFeedback(
        modifier: Modifier,
        rawRes: Int,
        shouldShow: State<Any>
    ) {
        val context = LocalContext.current
        val hapticFeedback = LocalHapticFeedback.current
        val lottieAnimatable = rememberLottieAnimatable()
        val composition = rememberLottieComposition(LottieCompositionSpec.RawRes(rawRes))

        // Keyed on the value, so a new value cancels a running restart and launches a fresh one.
        LaunchedEffect(shouldShow.value) {
            lottieAnimatable.resetToBeginning()
            lottieAnimatable.animate(
                composition = composition.value,
                speed = 1.5f
            )

            // animate suspends until playback ends, so this delay counts from the end.
            delay(300L)
            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
        }

        DisposableEffect(Unit) {
            LottieCacheDisposer(context)
        }

        LaunchedEffect(composition.value) {
            lottieAnimatable.animate(
                composition = composition.value
            )
        }

        LottieAnimation(
            composition = composition.value,
            progress = { lottieAnimatable.progress },
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
    }
}
