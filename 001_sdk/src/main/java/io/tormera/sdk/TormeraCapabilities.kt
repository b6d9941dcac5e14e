/*
 * Immutable value holding a segment control state and an optional reason.
 */
package io.tormera.sdk

import androidx.annotation.Keep

@Keep
data class TormeraCapabilities(
    val segmentControlState: String,
    val segmentControlReason: String? = null
)
