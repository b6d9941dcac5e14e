/*
 * Pairs a product with its icon bitmap, which may be null.
 */
package io.tormera.sdk

import androidx.compose.ui.graphics.ImageBitmap

data class ProductMeta(
    val iconBitmap: ImageBitmap?,
    val product: Product
)
