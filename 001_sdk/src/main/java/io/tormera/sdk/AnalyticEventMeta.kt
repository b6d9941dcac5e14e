/*
 * Defines the analytics event value and groups its preset events and factory helpers under nested
 * classes. An event carries a name, string and string-list payloads, and a priority that defaults
 * to LOWEST. The init and purchase builders raise the priority to HIGHEST. Purchase events merge
 * the shared fields from PurchaseAnalyticData.toAnalyticData() with per-purchase fields.
 * MediationEvents builds no events; it only maps event names to priorities.
 */
package io.tormera.sdk

import java.util.Locale

/**
 * The name most callers give the event they track.
 */
typealias AnalyticsEvent = AnalyticEventMeta

data class AnalyticEventMeta(
    val name: String,
    val payload: Map<String, String?> = mapOf(),
    val stringListPayload: Map<String, List<String>> = mapOf(),
    val priority: EventPriority = EventPriority.LOWEST
) {

    class ShowEvents {
        companion object {
            /**
             * An error of 0 means success and leaves reason null. Any other code is written as its
             * decimal string, so error 3 gives reason "3".
             */
            fun showComplete(name: String = "show_complete", error: Int = 0): AnalyticEventMeta {
                return AnalyticEventMeta(
                    name = name,
                    payload = mapOf("reason" to if (error != 0) error.toString() else null)
                )
            }
        }
    }

    class InitEvents {
        companion object {
            /**
             * This preset is a var, so any caller can replace it for everyone, while
             * initializeRecovered below is fixed.
             */
            var initializeSuccess = AnalyticEventMeta(
                name = "initialize_success",
                priority = EventPriority.HIGHEST
            )
            val initializeRecovered = AnalyticEventMeta(
                name = "initialize_recovered",
                priority = EventPriority.HIGHEST
            )
        }
    }

    class PurchaseEvents {

        data class PurchaseAnalyticData(
            val productId: String,
            val type: ProductType?,
            val isDuringAd: Boolean,
            val wasAdvertised: Boolean?,
            val isFirstTime: Boolean,
            val isHistoric: Boolean,
        ) {

            /**
             * A null type becomes "unknown" and a null wasAdvertised becomes "", otherwise "true"
             * or "false". The product id is written under both "product" and "product_id". The `+`
             * keeps right-hand values on duplicate keys, so any key that PurchaseMetadata.get()
             * returns overrides the same key built here.
             */
            fun toAnalyticData(): Map<String, String> {
                return mapOf(
                    "product" to productId,
                    "product_id" to productId,
                    "type" to (type?.name?.lowercase() ?: "unknown"),
                    "first_time" to isFirstTime.toString(),
                    "during_ad" to isDuringAd.toString(),
                    "was_advertised" to (wasAdvertised ?: "").toString(),
                    "historical_purchase" to (isHistoric).toString()
                ) + PurchaseMetadata.get()
            }
        }

        companion object {

            fun createPurchase(
                data: PurchaseAnalyticData,
                token: String,
                state: String,
                timestamp: Long,
                quantity: Int,
                assumedPrice: String?,
                assumedPriceValue: Double?,
                currencyCode: String?,
                assumedPriceMicros: Long?
            ): AnalyticEventMeta {
                // The name always comes from PURCHASE_SUCCEEDED; the state argument only fills the
                // "state" field. Locale.ENGLISH fixes the decimal point, so 4.5 formats as "4.50".
                // A null price value or null micros becomes the text "null", while a null currency
                // or price stays null.
                return AnalyticEventMeta(
                    name = PurchaseState.PURCHASE_SUCCEEDED.lowerCaseStateNameFun(),
                    payload = data.toAnalyticData() + mapOf(
                        "purchase_token" to token,
                        "purchase_timestamp" to timestamp.toString(),
                        "state" to state,
                        "currency_code" to currencyCode,
                        "assumed_price" to assumedPrice,
                        "assumed_formatted_price" to String.format(
                            Locale.ENGLISH,
                            "%.2f",
                            assumedPriceValue
                        ),
                        "assumed_price_amount_micros" to assumedPriceMicros.toString(),
                        "quantity" to quantity.toString()
                    ),
                    priority = EventPriority.HIGHEST
                )
            }

            fun createActivePurchase(
                productId: String,
                type: ProductType,
                orderId: String?,
                purchaseToken: String,
                timestamp: Long,
                state: Int,
                quantity: Int
            ): AnalyticEventMeta {
                // Unlike createPurchase, this builds the payload directly and adds no
                // PurchaseMetadata fields. A null orderId becomes "", and the integer state is
                // written as its decimal string.
                return AnalyticEventMeta(
                    name = "active_purchase",
                    payload = mapOf(
                        "product" to productId,
                        "product_id" to productId,
                        "type" to type.name.lowercase(),
                        "order_id" to (orderId ?: ""),
                        "purchase_token" to purchaseToken,
                        "purchase_timestamp" to timestamp.toString(),
                        "state" to state.toString(),
                        "quantity" to quantity.toString()
                    ),
                    priority = EventPriority.HIGHEST
                )
            }
        }
    }
    class MediationEvents {
        companion object {
            /**
             * Lists only two names, both HIGHEST; a lookup for any other name returns null.
             */
            val mediationEvents: Map<String, EventPriority> = mapOf(
                "mediation_ad_revenue" to EventPriority.HIGHEST,
                "mediation_load_succeeded" to EventPriority.HIGHEST
            )
        }
    }
}
