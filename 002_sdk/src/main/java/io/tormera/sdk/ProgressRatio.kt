/*
 * Returns playback progress divided by duration from the view model, capped at 1.
 */
package io.tormera.sdk

import kotlin.ranges.coerceAtMost

internal class ProgressRatio(
    private val holder: TormeraAdViewModel,
) : () -> Float {
    override fun invoke() = (holder.playbackProgress.value / holder.duration.value)
        .coerceAtMost(1f)
}
