/*
 * Holds the surface-ads manifest flag plus segment control state and its optional reason.
 */
package io.tormera.sdk

internal data class Capabilities(
    val manifestHadSurfaceAds: Boolean,
    val segmentControlState: SegmentControlState,
    val segmentControlReason: SegmentControlReason?,
)
