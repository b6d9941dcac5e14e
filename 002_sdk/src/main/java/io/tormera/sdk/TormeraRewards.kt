/*
 * Value pairing claimed and unclaimed reward strings, compared by content.
 */
package io.tormera.sdk

import androidx.annotation.Keep

@Keep
public data class TormeraRewards(
    public val claimed: List<String>,
    public val unclaimed: List<String>,
)
