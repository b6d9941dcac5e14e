/*
 * Records a reward for one ad, with its claim status, timestamp, the ad's source details and two
 * flags that mark which install tracking events were sent. claimed and both flags are var, so
 * callers update them in place.
 */
package io.tormera.sdk

import java.io.Serializable

/**
 * Java serialization of a Reward succeeds only if every non-null field value is itself
 * serializable.
 */
internal data class Reward(
    val id: String,
    val adType: io.tormera.sdk.AdType,
    var claimed: Boolean,
    val timestamp: Long,
    val advertising: io.tormera.sdk.Advertising,
    val adFlowSource: io.tormera.sdk.AdFlowSource,
    val segmentControlState: io.tormera.sdk.SegmentControlState?,
    val clickSource: io.tormera.sdk.ClickSource?,
    /** Indicates whether the install opportunity tracking event was sent for this reward. */
    var wasInstallOpportunityTracked: Boolean,

    /** Indicates whether the install click tracking event was sent for this reward. */
    var wasInstallClickTracked: Boolean

) : Serializable {

    companion object {}

    /**
     * Builds a Reward from an Ad, with id taken from the ad's objectId. Both tracking flags are
     * false unless the caller passes them.
     */
    constructor(
        ad: io.tormera.sdk.Ad,
        claimed: Boolean,
        timestamp: Long,
        clickSource: io.tormera.sdk.ClickSource?,
        wasInstallOpportunityTracked: Boolean = false,
        wasInstallClickTracked: Boolean = false
    ) : this(
        id = ad.objectId,
        adType = ad.type,
        claimed = claimed,
        timestamp = timestamp,
        advertising = ad.advertising,
        adFlowSource = ad.adFlowSource,
        segmentControlState = ad.segmentControlState,
        clickSource = clickSource,
        wasInstallOpportunityTracked = wasInstallOpportunityTracked,
        wasInstallClickTracked = wasInstallClickTracked
    )
}
