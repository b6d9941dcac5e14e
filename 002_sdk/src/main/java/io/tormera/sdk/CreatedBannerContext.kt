package io.tormera.sdk

/**
 * A created banner view together with the hash of its activity and its listener.
 */
internal data class CreatedBannerContext(
    val activityHash: Int,
    val view: TormeraAdView,
    val listener: AdViewListener,
)
