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
) {
    /**
     * How the ad's controls are drawn: by its downloaded html overlay, or natively (also after
     * the overlay falls back). Events tracked with the ad carry it.
     */
    var renderType: RenderType? =
        if (advertising.htmlOverlay is Advertising.Asset.Path) RenderType.HTML else RenderType.NATIVE
}
