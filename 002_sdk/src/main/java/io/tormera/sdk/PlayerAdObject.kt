package io.tormera.sdk

/**
 * Ad instance that also carries its overlay player; all other arguments go straight to
 * Ad.
 */
internal class PlayerAdObject(
    type: AdType,
    objectId: String,
    advertising: Advertising,
    val player: AdOverlay,
    adFlowSource: AdFlowSource,
    segmentControlState: SegmentControlState?,
    extras: Map<String, Any>,
) : Ad(
    type,
    objectId,
    advertising,
    adFlowSource,
    segmentControlState,
    extras
)
