/*
 * Emits a synthetic press on a Compose interaction source, so press visuals appear before the
 * callback runs.
 */
package io.tormera.sdk

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.delay

internal suspend fun pressFeedback(interactionSource: MutableInteractionSource, onPressed: () -> Unit) {
    val press = PressInteraction.Press(Offset.Zero)
    interactionSource.emit(press)
    // The press stays shown for 100 ms, onPressed runs while it is still pressed, and the release
    // then refers to the same press.
    delay(100)
    onPressed()
    interactionSource.emit(PressInteraction.Release(press))
}
