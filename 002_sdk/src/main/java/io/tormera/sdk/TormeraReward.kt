/*
 * Reward passed to ShowListener.onUserEarnedReward, identified only by its id.
 */
package io.tormera.sdk

import androidx.annotation.Keep

@Keep
data class TormeraReward(
    val id: String,
)
