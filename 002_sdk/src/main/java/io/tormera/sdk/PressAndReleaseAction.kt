/*
 * Simulates a tap for Compose: press at the origin, wait, run onPress, then release.
 */
package io.tormera.sdk

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.delay

internal class PressAndReleaseAction(
    private val interactionSource: MutableInteractionSource,
    private val onPress: () -> Unit,
) {
    suspend fun perform() {
        val press = PressInteraction.Press(Offset.Zero)
        interactionSource.emit(press)

        // The 100 ms pause keeps the pressed state long enough to be drawn.
        delay(timeMillis = 100L)

        onPress.invoke()
        // The release wraps the same press object so the interaction source pairs the two and
        // clears the pressed state.
        interactionSource.emit(PressInteraction.Release(press))
    }
}
