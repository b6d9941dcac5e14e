/*
 * Pairs a product with its image, which may be absent.
 */
package io.tormera.sdk

import androidx.compose.ui.graphics.ImageBitmap

class ProductImageHolder(
    val image: ImageBitmap?,
    val product: Product,
)
