/*
 * Pairs a product's renderer with its optional Compose icon bitmap.
 */
package io.tormera.sdk

import androidx.compose.ui.graphics.ImageBitmap

internal data class ProductMeta(
    val iconBitmap: ImageBitmap?,
    val product: ViewRenderer,
)
