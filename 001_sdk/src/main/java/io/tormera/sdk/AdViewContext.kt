/*
 * Bundles what an ad view shows; the description and CTA text are built later from a Context.
 */
package io.tormera.sdk

import android.content.Context

data class AdViewContext(
    val productName: String,
    val description: (Context) -> String,
    val productImage: AdUnit?,
    val ctaButtonState: ButtonState,
    val clickListener: AdViewClickListener,
    val ctaText: (Context) -> String,
)
