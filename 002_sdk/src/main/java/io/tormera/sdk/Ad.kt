/*
 * Open ad model carrying type, id, advertising data, flow source and extras.
 */
package io.tormera.sdk

open class Ad(
    val type: AdType,
    override val objectId: String,
    val advertising: Advertising,
    val adFlowSource: AdFlowSource,
    val segmentControlState: SegmentControlState?,
    val extras: Map<String, Any>
) : TormeraAd
