/*
 * Ties a created banner view and its listener to an activity hash.
 */
package io.tormera.sdk

data class CreatedBannerContext(
    val activityHash: Int,
    val view: TormeraAdView,
    val listener: AdViewListener
)
