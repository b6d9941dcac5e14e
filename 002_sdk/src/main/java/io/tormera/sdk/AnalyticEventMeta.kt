/*
 * Describes an analytics event as a name, a nullable string payload, a list payload and a priority
 * that defaults to LOWEST. Nested objects group the event definitions. Mediation names are mapped
 * to priorities, initialize events are prebuilt instances, and the show and purchase factories
 * build events from their arguments. Purchase events merge flag data from PurchaseAnalyticData
 * with transaction details into one payload at HIGHEST priority.
 */
package io.tormera.sdk

import java.util.Locale

public data class AnalyticEventMeta(
  val name: String,
  val payload: Map<String, String?> = emptyMap(),
  val stringListPayload: Map<String, List<String>> = emptyMap(),
  val priority: Priority = Priority.LOWEST
) {

  object MediationEventTypes {
    val instance = MediationEventTypesHelper()
    /**
     * Each listed mediation event name is mapped to HIGHEST priority.
     */
    val mediationEventTypes = mapOf<String, Priority>(
      "mediation_ad_revenue" to Priority.HIGHEST,
      "mediation_load_succeeded" to Priority.HIGHEST
    )
    class MediationEventTypesHelper {

    }
  }

  object InitializeEvents {
    val instance = InitializeEventsHelper()
    /**
     * This is declared var, so the shared instance can be replaced at runtime, unlike
     * initializeRecovered.
     */
    var initializeSuccess = AnalyticEventMeta(
      name = "initialize_success",
      priority = Priority.HIGHEST
    )
    val initializeRecovered = AnalyticEventMeta(
      name = "initialize_recovered",
      priority = Priority.HIGHEST
    )
    class InitializeEventsHelper {

    }
  }

  object ShowEvents {
    val instance  = ShowEventFactory()

    class ShowEventFactory {
      // The "reason" key is always present, and it maps to null when no reason is given. The event
      // keeps the default LOWEST priority.
      fun showCompleteEvent(reason: String? = null) = AnalyticEventMeta(
        "show_complete", payload = mapOf(
          "reason" to reason
        )
      )
    }

  }

  object PurchaseEvents {
    val instance = PurchaseEventFactory()

    data class PurchaseAnalyticData(
      val productId: String,
      val type: ProductType?,
      val isDuringAd: Boolean,
      val wasAdvertised: Boolean?,
      val isFirstTime: Boolean,
      val isHistoric: Boolean
    ) {

      // Every value becomes a string: Booleans turn into "true" or "false", and a null type turns
      // into "unknown".
      fun toAnalyticsMap(): Map<String, String> {
        val data = mapOf<String, String>(
          "product" to productId,
          "type" to (type?.value ?: "unknown"),
          "first_time" to isFirstTime.toString(),
          "during_ad" to isDuringAd.toString(),
          "was_advertised" to (wasAdvertised ?: "").toString(),
          "historical_purchase" to isHistoric.toString(),
        )
        return data
      }
    }

    class PurchaseEventFactory {
      fun createPurchase(
        analyticsData: PurchaseAnalyticData,
        purchaseToken: String,
        state: String,
        timestamp: Long,
        quantity: Int,
        assumedPrice: String?,
        assumedPriceValue: Double?,
        currencyCode: String?,
        assumedPriceAmountMicros: Long?
      ): AnalyticEventMeta {
        val data = analyticsData.toAnalyticsMap()
        val extraData = mapOf(
          "purchase_token" to purchaseToken,
          "purchase_timestamp" to timestamp.toString(),
          "state" to state,
          "currency_code" to currencyCode,
          "assumed_price" to assumedPrice,
          "assumed_formatted_price" to "%.2f".format(
            Locale.ENGLISH,
            assumedPriceValue
          ),
          "assumed_price_amount_micros" to assumedPriceAmountMicros.toString(),
          "quantity" to quantity.toString()
        )
        return AnalyticEventMeta(
          name = lowerCaseStateName(1),
          payload = data + extraData,
          priority = Priority.HIGHEST
        )
      }
    }
  }

}
