/*
 * Holds a Compose text-size range and step; construction throws IllegalArgumentException unless
 * min is below max and step is positive.
 */
package io.tormera.sdk

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

data class FontSizeRange(
    val min: TextUnit,
    val max: TextUnit,
    val step: TextUnit = DEFAULT_STEP
) {
    init {
        require(min < max) { "min should be less than max, $this" }
        require(step.value > 0f) { "step should be greater than 0, $this" }
    }
    companion object {
        val DEFAULT_STEP = 1.sp
    }
}
