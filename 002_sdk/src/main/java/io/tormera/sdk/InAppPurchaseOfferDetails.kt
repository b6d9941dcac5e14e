/*
 * Gson model of a purchase offer; the plan and offer ids are private, so only the token and
 * pricing phases can be read from outside.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class InAppPurchaseOfferDetails(
    @SerializedName("offerToken")
    val offerToken: String?,

    @SerializedName("basePlanId")
    private val basePlanId: String?,

    @SerializedName("offerId")
    private val offerId: String?,

    @SerializedName("pricingPhases")
    val pricingPhases: List<PricingPhaseDto>,
)
