/*
 * Reward identified by id alone; @Keep protects it from code shrinking.
 */
package io.tormera.sdk

import androidx.annotation.Keep

@Keep
data class TormeraReward(
    val id: String
)
