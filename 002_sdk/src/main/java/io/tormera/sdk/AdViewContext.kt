/*
 * Bundles an ad view's data; the description and CTA text are computed from a Context when called.
 */
package io.tormera.sdk

import android.content.Context

internal data class AdViewContext(
    val productName: String,
    val description: (Context) -> String?,
    val productImage: LocalImage?,
    val ctaButtonState: PressState,
    val clickListener: AdViewClickListener,
    val ctaText: (Context) -> String
)
