/*
 * Adds an event type to the base ad info; the internal constructor forwards the other fields to
 * TormeraAdInfo.
 */
package io.tormera.sdk

import androidx.annotation.Keep

@Keep
class TormeraAdEventInfo internal constructor(
    adId: String,
    impressionId: String,
    adType: String,
    productId: String,
    campaignId: String?,
    val eventType: String,
) : TormeraAdInfo(
    adId = adId,
    impressionId = impressionId,
    adType = adType,
    productId = productId,
    campaignId = campaignId,
)
