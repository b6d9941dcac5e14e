/*
 * Converts Play Billing purchase and product details into the SDK's own data classes.
 * toProductOffers does the shared work: it picks a product type and flattens the offers and
 * pricing phases. toPurchaseInfo and toProductInfo both build on it.
 */
package io.tormera.sdk

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

/**
 * The price fields come from the first phase of the first offer. first() throws
 * NoSuchElementException when either list is empty.
 */
fun Purchase.toPurchaseInfo(details: ProductDetails): PurchaseData {
  val productOffers = details.toProductOffers()
  val firstOffer = productOffers.offers.first()
  val firstPricingPhase = firstOffer.pricingPhases.first()

  // formattedPrice is micros divided by one million, so 4990000 micros becomes 4.99.
  return PurchaseData(
    purchaseToken = purchaseToken,
    productId = details.productId,
    purchaseTime = purchaseTime,
    purchaseStatus = purchaseState,
    quantity = quantity,
    price = firstPricingPhase.price,
    priceAmountMicros = firstPricingPhase.priceMicros,
    priceCurrencyCode = firstPricingPhase.currencyCode,
    formattedPrice = firstPricingPhase.priceMicros / 1000000.0,
    productType = productOffers.type
  )
}


/**
 * Only the exact type "subs" maps to AUTO_RENEWABLE. Every other product type is treated as
 * CONSUMABLE.
 */
internal fun ProductDetails.toProductOffers(): TypeSpecificInfo = if (productType == "subs") {
  val offers = subscriptionOfferDetails?.map { offer ->
    val phases = offer.pricingPhases.pricingPhaseList.map { phase ->
      val type = SubscriptionType.values().first { p -> p.code == phase.recurrenceMode }

      PricingPhaseDto(
        price = phase.formattedPrice,
        priceMicros = phase.priceAmountMicros,
        currencyCode = phase.priceCurrencyCode,
        billingPeriod = phase.billingPeriod,
        billingCycleCount = phase.billingCycleCount,
        recurrenceMode = type
      )
    }

    InAppPurchaseOfferDetails(
      offerToken = offer.offerToken,
      basePlanId = offer.basePlanId,
      offerId = offer.offerId,
      pricingPhases = phases
    )
  }

  // A subscription with null offer details yields an empty offer list rather than null.
  TypeSpecificInfo(ProductType.AUTO_RENEWABLE, offers = offers ?: emptyList())
} else {
  val oneOffer = oneTimePurchaseOfferDetails

  // A one-time product becomes at most one offer. That offer has no token or ids and a single
  // phase with no period, cycle count or recurrence.
  TypeSpecificInfo(type = ProductType.CONSUMABLE, offers = oneOffer?.let {
    listOf(
      InAppPurchaseOfferDetails(
        offerToken = null,
        basePlanId = null,
        offerId = null,
        pricingPhases = listOf(
          PricingPhaseDto(
            price = it.formattedPrice,
            priceMicros = it.priceAmountMicros,
            currencyCode = it.priceCurrencyCode,
            recurrenceMode = null,
            billingCycleCount = null,
            billingPeriod = null
          )
        )
      )
    )
  } ?: emptyList())
}

/**
 * Takes both the offers and the product type from toProductOffers.
 */
internal fun ProductDetails.toProductInfo(): ProductInfo {
  val offers = toProductOffers()

  return ProductInfo(
    id = productId,
    name = name,
    description = description,
    offers = offers.offers,
    type = offers.type
  )
}
