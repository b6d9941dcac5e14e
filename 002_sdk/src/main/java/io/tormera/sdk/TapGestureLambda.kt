package io.tormera.sdk

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

/**
 * Pointer input handler that detects tap and long press gestures.
 *
 * Reports each gesture to [onGesture] together with its position and the size of the input area,
 * and stores the time of every press in [lastPressTime].
 */
internal class TapGestureLambda(
    private val onGesture: (MonetizationAction, Offset, IntSize) -> Unit,
    private val lastPressTime: MutableState<Long>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // onPress runs at the start of every press, before it resolves to a tap or long press, so
        // lastPressTime also updates for cancelled presses. Size is read per gesture, so it
        // follows resizes.
        scope.detectTapGestures(
            onTap = { offset ->
                onGesture(MonetizationAction.TAP, offset, scope.size)
            },
            onLongPress = { offset ->
                onGesture(MonetizationAction.LONG_PRESS, offset, scope.size)
            },
            onPress = {
                lastPressTime.value = System.currentTimeMillis()
            },
        )
    }
}
