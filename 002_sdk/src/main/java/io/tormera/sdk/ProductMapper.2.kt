package io.tormera.sdk

import android.content.Context

/**
 * Description comes from subtitleProvider with the given context, and type is taken from period.
 */
fun LoadedInAppPurchase.toProductInfo(context: Context) = ProductInfo(
  productId = productId,
  title = name,
  description = subtitleProvider(context),
  offers = phases,
  type = period
)
