/*
 * TormeraAdInfo plus an eventType string. @JvmOverloads lets Java callers omit gameProductId and
 * externalId, which then default to null.
 */
package io.tormera.sdk

import androidx.annotation.Keep
import kotlin.jvm.JvmOverloads

@Keep
class TormeraAdEventInfo @JvmOverloads constructor(
    adId: String,
    impressionId: String,
    adType: String,
    productId: String,
    campaignId: String?,
    val eventType: String,
    gameProductId: String? = null,
    externalId: String? = null
) : TormeraAdInfo(adId, impressionId, adType, productId, campaignId, gameProductId, externalId)
