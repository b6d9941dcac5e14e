package io.tormera.sdk

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

fun Purchase.toPurchaseInfo(details: ProductDetails): PurchaseData {
  val productOffers = details.toProductOffers()
  // first() throws NoSuchElementException when the product has no offers or the offer has no
  // pricing phases.
  val firstOffer = productOffers.offers.first()
  val firstPricingPhase = firstOffer.pricingPhases.first()

  return PurchaseData(
    productToken = purchaseToken,
    productId = details.productId,
    productPurchaseTime = purchaseTime,
    productPurchaseState = purchaseState,
    productPurchaseQuantity = quantity,
    productPurchaseFormattedPrice = firstPricingPhase.price,
    productPurchasePriceAmountMicros = firstPricingPhase.priceMicros,
    productPurchasePriceCurrencyCode = firstPricingPhase.currencyCode,
    productPurchasePriceAmount = firstPricingPhase.priceMicros / 1000000.0,
    productPurchaseType = productOffers.type
  )
}


/**
 * Only "subs" is treated as a subscription. Every other product type maps to CONSUMABLE.
 */
fun ProductDetails.toProductOffers(): TypeSpecificInfo = if (productType == "subs") {
  val offers = subscriptionOfferDetails?.map { offer ->
    val phases = offer.pricingPhases.pricingPhaseList.map { phase ->
      val type = SubscriptionType.values().first { p -> p.code == phase.recurrenceMode }

      PricingPhaseDto(
        formattedPrice = phase.formattedPrice,
        priceAmountMicros = phase.priceAmountMicros,
        priceCurrencyCode = phase.priceCurrencyCode,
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

  // Missing subscription offer details give an empty offer list, not null.
  TypeSpecificInfo(PurchaseType.AUTO_RENEWABLE, offers = offers ?: emptyList())
} else {
  val oneOffer = oneTimePurchaseOfferDetails

  // A one-time offer has no token, plan or recurrence fields. Missing details give an empty list.
  TypeSpecificInfo(type = PurchaseType.CONSUMABLE, offers = oneOffer?.let {
    listOf(
      InAppPurchaseOfferDetails(
        offerToken = null,
        basePlanId = null,
        offerId = null,
        pricingPhases = listOf(
          PricingPhaseDto(
            formattedPrice = it.formattedPrice,
            priceAmountMicros = it.priceAmountMicros,
            priceCurrencyCode = it.priceCurrencyCode,
            recurrenceMode = null,
            billingCycleCount = null,
            billingPeriod = null
          )
        )
      )
    )
  } ?: emptyList())
}

fun ProductDetails.toProductInfo(): ProductInfo {
  val offers = toProductOffers()

  return ProductInfo(
    productId = productId,
    title = name,
    description = description,
    offers = offers.offers,
    type = offers.type
  )
}
