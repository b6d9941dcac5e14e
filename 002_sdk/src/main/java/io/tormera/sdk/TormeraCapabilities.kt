/*
 * Holds the SDK's segment-control state as a plain string, kept through shrinking.
 */
package io.tormera.sdk

import androidx.annotation.Keep

@Keep
data class TormeraCapabilities(
    val segmentControlState: String
)
