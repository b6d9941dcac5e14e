/*
 * Records whether the manifest had surface ads, with the segment control state.
 */
package io.tormera.sdk

internal data class Capabilities(
    val manifestHadSurfaceAds: Boolean,
    val segmentControlState: SegmentControlState,
)
