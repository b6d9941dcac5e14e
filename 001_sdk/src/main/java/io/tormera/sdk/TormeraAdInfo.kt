/*
 * Open, read-only ad description. campaignId must be passed, though it may be null; the last two
 * ids default to null.
 */
package io.tormera.sdk

import androidx.annotation.Keep
import kotlin.jvm.JvmOverloads

@Keep
open class TormeraAdInfo @JvmOverloads constructor(
    val adId: String,
    val impressionId: String,
    val adType: String,
    val productId: String,
    val campaignId: String?,
    val gameProductId: String? = null,
    val externalId: String? = null,
)
