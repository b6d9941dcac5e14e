/*
 * Holds one pricing phase of an in-app purchase offer, read from JSON by Gson under the keys named
 * in each @SerializedName, with equals, hashCode and toString written by hand over all six fields.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal class InAppPurchaseOfferPricingPhase(

    @SerializedName("price")
    val price: String,

    @SerializedName("priceMicros")
    val priceMicros: Long,

    @SerializedName("currencyCode")
    val currencyCode: String,

    @SerializedName("recurrenceMode")
    val recurrenceMode: SubscriptionPeriod?,

    @SerializedName("billingCycleCount")
    val billingCycleCount: Int?,

    @SerializedName("billingPeriod")
    val billingPeriod: String?

) {
    override fun toString(): String {
        return "InAppPurchaseOfferPricingPhase(" +
            "price=$price, " +
            "priceMicros=$priceMicros, " +
            "currencyCode=$currencyCode, " +
            "recurranceMode=$recurrenceMode, " +
            "billingCycleCount=$billingCycleCount, " +
            "billingPeriod=$billingPeriod" +
            ")"
    }

    /**
     * Folds the six fields in declaration order as 31 * acc + field; a null recurrenceMode,
     * billingCycleCount or billingPeriod contributes 0 through Kotlin's nullable hashCode.
     */
    override fun hashCode(): Int = 31 * (
        31 * (
            31 * (
                31 * (
                    31 * price.hashCode() +
                        priceMicros.hashCode()
                    ) +
                    currencyCode.hashCode()
                ) +
                recurrenceMode.hashCode()
            ) +
            billingCycleCount.hashCode()
        ) +
        billingPeriod.hashCode()

    /**
     * Compares the fields one by one in declaration order and returns false at the first mismatch;
     * recurrenceMode is compared by reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is InAppPurchaseOfferPricingPhase) {
            return false
        }
        if (price != other.price) {
            return false
        }
        if (priceMicros != other.priceMicros) {
            return false
        }
        if (currencyCode != other.currencyCode) {
            return false
        }
        if (recurrenceMode !== other.recurrenceMode) {
            return false
        }
        if (billingCycleCount != other.billingCycleCount) {
            return false
        }
        if (billingPeriod != other.billingPeriod) {
            return false
        }
        return true
    }

}
