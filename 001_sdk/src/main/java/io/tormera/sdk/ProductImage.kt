/*
 * Pairs a product with its image, which may be null.
 */
package io.tormera.sdk

import androidx.compose.ui.graphics.ImageBitmap

class ProductImage internal constructor(val image: ImageBitmap?, val product: Product)
