/*
 * Tracks one drag gesture through three caller-owned mutable states and classifies it when the
 * pointer lifts. Drag start resets the distance and records the start position and time. Each drag
 * step adds the step's length to the distance and moves the last offset by the same delta. Drag
 * end reports SWIPE, LONG_PRESS or TAP with that offset and the view size.
 */
package io.tormera.sdk

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlin.math.hypot

internal suspend fun PointerInputScope.DragGestureTracker(
    totalDistance: MutableState<Float>,
    lastOffset: MutableState<Offset>,
    downTime: MutableState<Long>,
    onGesture: (type: GestureType, offset: Offset?, viewSize: IntSize) -> Unit
) {
    detectDragGestures(
        onDragStart = { offset ->
            totalDistance.value = 0f
            lastOffset.value = offset
            downTime.value = System.currentTimeMillis()
        },
        onDragEnd = {
            // Classify the finished gesture by travelled distance, then by press duration.
            val pressDuration = System.currentTimeMillis() - downTime.value
            val longPress = 200L
            when {
                // Distance is path length, not net displacement, so 60 px out and 60 px back sums
                // to 120 and counts as a swipe even though the pointer ends where it began.
                totalDistance.value > 100f -> onGesture(GestureType.SWIPE, lastOffset.value, size)
                pressDuration > longPress -> onGesture(GestureType.LONG_PRESS, lastOffset.value, size)
                else -> onGesture(GestureType.TAP, lastOffset.value, size)
            }
        },
        onDrag = { _, dragAmount ->
            totalDistance.value += hypot(dragAmount.x, dragAmount.y)
            lastOffset.value =
                Offset(x = dragAmount.x + lastOffset.value.x, y = dragAmount.y + lastOffset.value.y)
        },
    )
}
