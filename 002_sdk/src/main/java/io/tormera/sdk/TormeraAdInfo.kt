/*
 * Read-only ad identifiers for callbacks; only campaignId may be null.
 */
package io.tormera.sdk

import androidx.annotation.Keep

@Keep
open class TormeraAdInfo internal constructor(
    val adId: String,
    val impressionId: String,
    val adType: String,
    val productId: String,
    val campaignId: String?,
)
