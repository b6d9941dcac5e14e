package io.tormera.sdk

/**
 * Ad instance that also carries its overlay player; all other arguments go straight to
 * AdInstance2.
 */
internal class PlayerAdObject(
    type: AdType,
    objectId: String,
    advertising: Advertising,
    val player: AdOverlay,
    adFlowSource: AdFlowSource,
    segmentControlState: SegmentControlState?,
    extras: Map<String, Any>,
) : AdInstance2(
    type,
    objectId,
    advertising,
    adFlowSource,
    segmentControlState,
    extras
)
