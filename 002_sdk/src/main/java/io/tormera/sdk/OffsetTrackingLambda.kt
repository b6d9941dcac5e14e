package io.tormera.sdk

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize

class OffsetTrackingLambda(
    private val onClick: (GestureType, Offset, IntSize) -> Unit
) {
    companion object {
        @JvmStatic
        fun readOffset(offsetState: MutableState<Offset>): Offset = offsetState.value
    }

    @Composable
    fun invoke(modifier: Modifier): Modifier {
        // Shared by the tap and drag handlers, so both read and write one value.
        val offsetState = remember { mutableStateOf(0L) }
        val lastPointerTime = remember { mutableStateOf(0f) }
        val dragStartOffset = remember { mutableStateOf(Offset(0f, 0f)) }

        // Both are keyed on Unit, so the detectors start once and survive recomposition.
        return modifier
            .pointerInput(Unit, TapGestureLambda(onClick, offsetState))
            .pointerInput(
                Unit,
                PointerGestureHandler(lastPointerTime, dragStartOffset, offsetState, onClick)
            )
    }
}
