package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/** Offer details of an in-app purchase product. */
data class InAppPurchaseOfferDetails(
    @SerializedName("offerToken")
    val offerToken: String?,

    @SerializedName("basePlanId")
    private val basePlanId: String?,

    @SerializedName("offerId")
    private val offerId: String?,

    @SerializedName("pricingPhases")
    val pricingPhases: List<InAppPurchaseOfferPricingPhase>
)
