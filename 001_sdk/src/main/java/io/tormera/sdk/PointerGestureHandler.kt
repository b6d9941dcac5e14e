/*
 * Turns one drag into one gesture event. The handler is itself a suspend function of
 * PointerInputScope, so invoking it runs the drag detector. The three MutableState values are
 * reset at drag start, added to on each drag step and read at drag end, where onGesture receives
 * the event, the tracked offset and the input area's size.
 */
package io.tormera.sdk

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlin.math.hypot

@Suppress("unused", "UNUSED_PARAMETER", "PropertyName")
internal class PointerGestureHandler(
    private val dragDistance: MutableState<Float>,
    private val dragOffset: MutableState<Offset>,
    private val pressTime: MutableState<Long>,
    private val onGesture: (ActionEvent, Offset, IntSize) -> Unit
) : suspend (PointerInputScope) -> Unit {

    override suspend fun invoke(scope: PointerInputScope) = scope.handleGestures()

    // A finished drag counts as a swipe after more than 100 px of travel, otherwise as a long press
    // when held for more than 200 ms, otherwise as a tap.
    suspend fun PointerInputScope.handleGestures() =
        detectDragGestures(
        onDragStart = { offset: Offset ->
            dragDistance.value = 0f; dragOffset.value = offset; pressTime.value = System.currentTimeMillis() },
        onDragEnd   = { val longPressThreshold = 200L; val duration = System.currentTimeMillis() - pressTime.value
            when { dragDistance.value > 100f -> onGesture(ActionEvent.SWIPE, OffsetTrackingLambda.readOffset(dragOffset), size);
                // Distance is checked first and is summed path length, not net displacement, so a
                // 150 px drag held 500 ms is a swipe, as is a back-and-forth wiggle.
                duration > longPressThreshold -> onGesture(ActionEvent.LONG_PRESS, OffsetTrackingLambda.readOffset(dragOffset), size);
                else -> onGesture(ActionEvent.TAP, OffsetTrackingLambda.readOffset(dragOffset), size) } },
        onDrag      = { _, dragAmount -> dragDistance.value += hypot(dragAmount.x, dragAmount.y);
            val current = OffsetTrackingLambda.readOffset(dragOffset); dragOffset.value = Offset(dragAmount.x + current.x, dragAmount.y + current.y) }
    )
}
