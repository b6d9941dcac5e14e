/*
 * Describes one pricing phase of an in-app purchase offer as parsed by Gson, with hand-written
 * toString, equals and hashCode over all six fields in the same order. It is a plain class, so
 * these three methods are its only value semantics and a new field must be added to each. Its
 * toString labels it InAppPurchaseOfferPricingPhase.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

class PricingPhaseDto(
  @SerializedName("price") val price: String,
  @SerializedName("priceMicros") val priceMicros: Long,
  @SerializedName("currencyCode") val currencyCode: String,
  @SerializedName("recurrenceMode") val recurrenceMode: SubscriptionType?,
  @SerializedName("billingCycleCount") val billingCycleCount: Int?,
  @SerializedName("billingPeriod") val billingPeriod: String?,
) {
    // @formatter:off
    override fun toString(): String =
      StringBuilder()
        .append("InAppPurchaseOfferPricingPhase(price=").append(price)
        .append(", priceMicros=").append(priceMicros)
        .append(", currencyCode=").append(currencyCode)
        .append(", recurranceMode=").append(recurrenceMode)
        .append(", billingCycleCount=").append(billingCycleCount)
        .append(", billingPeriod=").append(billingPeriod)
        .append(')')
        .toString()

    /**
     * Starts at 0 and adds price's hash unmultiplied, which equals 31 * 0 + hash, then folds the
     * rest as 31 * result + fieldHash. priceMicros is a Long, hashed as its low and high 32-bit
     * halves XORed, so 990000 hashes to 990000.
     */
    override fun hashCode(): Int =
      0.let { result ->
        result + price.hashCode()
      }.let { result ->
        31 * result + priceMicros.hashCode()
      }.let { result ->
        31 * result + currencyCode.hashCode()
      }.let { result ->
        31 * result + when (recurrenceMode) {
          // Null optional fields add 0.
          null -> 0
          else -> recurrenceMode.hashCode()
        }
      }.let { result ->
        31 * result + when (billingCycleCount) {
          null -> 0
          else -> billingCycleCount.hashCode()
        }
      }.let { result ->
        31 * result + when (billingPeriod) {
          null -> 0
          else -> billingPeriod.hashCode()
        }
      }

    /**
     * Compares identity, then type, then fields in hashCode's order; the class is final, so the
     * is-check alone keeps equality symmetric.
     */
    override fun equals(other: Any?): Boolean {
      return when {
        this === other -> true
        other !is PricingPhaseDto -> false
        price != other.price -> false
        priceMicros != other.priceMicros -> false
        currencyCode != other.currencyCode -> false
        recurrenceMode != other.recurrenceMode -> false
        billingCycleCount != other.billingCycleCount -> false
        billingPeriod != other.billingPeriod -> false
        else -> true
      }
    }
    // @formatter:on
}
