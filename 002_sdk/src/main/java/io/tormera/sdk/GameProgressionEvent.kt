/*
 * Turns each typed game progression event into two wire pieces: a fixed event name and a flat map
 * from string keys to string values. Each subclass computes its map in a getter, so the map is
 * rebuilt from the constructor fields on every read and is never cached. Scalar fields become
 * decimal strings, and nullable fields are added only when they are present. List fields pass each
 * item through its nested type's toJson, collect the results into a JSONArray, and store that
 * array's JSON text under a single key. Custom and Raw take the name and the map directly, so
 * callers supply both.
 */
package io.tormera.sdk

import org.json.JSONArray
import org.json.JSONObject

/**
 * A game progression event, mapped to its wire shape:
 *  - event name,
 *  - projected payload map (JSON-array fields stringified, scalars str(),
 *    null fields dropped).
 *
 * Prefer the named subclasses; only construct [Custom] or [Raw] directly when
 * integrators want to bypass the typed shapes.
 */
sealed class GameProgressionEvent {

    /** Wire event name. */
    internal abstract val eventName: String

    /** Projected string payload. */
    internal abstract val payload: Map<String, String>

    /** Outcome of a `segment_end` event. */
    enum class SegmentResult(val value: String) {
        // The value string is what SegmentEnd writes under "result". Renaming the enum constant
        // leaves the wire value unchanged, but editing this string changes what is sent.
        COMPLETED("completed"),
        FAILED("failed"),
        ABANDONED("abandoned"),
    }

    /** Reward item carried inside a `reward_earned` event. */
    data class GameReward(
        val name: String,
        val quantity: Int? = null,
        val reason: String? = null,
    ) {
        /**
         * Builds the nested object for one reward. Unlike the flat payloads, quantity is stored
         * here as a JSON number and not a string. A missing quantity or reason leaves its key out
         * instead of writing a JSON null.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("name", name)
            quantity?.let { put("quantity", it) }
            reason?.let { put("reason", it) }
        }
    }

    /** Type tag carried inside a `web_shop_purchase` event's contents. */
    enum class WebShopContentType(val value: String) {
        /**
         * WebShopContent.toJson writes the value string, not the constant's name, under "type".
         */
        HARD_CURRENCY("hard_currency"),
        SOFT_CURRENCY("soft_currency"),
        BOOSTER("booster"),
        OTHER("other"),
    }

    /** One content entry inside a `web_shop_purchase` event. */
    data class WebShopContent(
        val name: String,
        val quantity: Int,
        val type: WebShopContentType? = null,
    ) {
        /**
         * Quantity is always written as a JSON number. Type is added only when it is set, using
         * its value string.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("name", name)
            put("quantity", quantity)
            type?.let { put("type", it.value) }
        }
    }

    /** Booster descriptor carried inside a `boosters_purchased` event. */
    data class GameBooster(
        val name: String,
        val quantity: Int,
        val currencyName: String,
        val cost: Int,
    ) {
        /**
         * All four fields are required, so every booster object carries name, quantity,
         * currency_name and cost. The property currencyName is written under the snake_case key
         * currency_name.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("name", name)
            put("quantity", quantity)
            put("currency_name", currencyName)
            put("cost", cost)
        }
    }

    /** Product descriptor carried inside an `in_game_store_open` event. */
    data class InGameStoreProduct(
        val name: String,
        val priceMicros: Int,
        val currencyCode: String,
        val sku: String? = null,
    ) {
        /**
         * Here price_micros goes in as a JSON number, while InGameStoreClick sends the same field
         * as a string.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("name", name)
            put("price_micros", priceMicros)
            put("currency_code", currencyCode)
            sku?.let { put("sku", it) }
        }
    }

    /** Wire event: `{event_name: "segment_start"}`. */
    data class SegmentStart(
        val name: String,
        val parent: String? = null,
        val root: String? = null,
    ) : GameProgressionEvent() {
        /**
         * The name is fixed for each subclass. Data class equals and hashCode ignore it because it
         * is not a constructor parameter.
         */
        override val eventName: String = "segment_start"
        override val payload: Map<String, String>
            get() = mutableMapOf<String, String>().apply {
                put("name", name)
                parent?.let { put("parent", it) }
                root?.let { put("root", it) }
            }
    }

    /** Wire event: `{event_name: "segment_end"}`. */
    data class SegmentEnd(
        val name: String,
        val result: SegmentResult,
        val parent: String? = null,
        val root: String? = null,
    ) : GameProgressionEvent() {
        override val eventName: String = "segment_end"
        override val payload: Map<String, String>
            get() = mutableMapOf<String, String>().apply {
                put("name", name)
                // The result adds its value string, so SegmentResult.FAILED sends "failed".
                put("result", result.value)
                parent?.let { put("parent", it) }
                root?.let { put("root", it) }
            }
    }

    /** Wire event: `{event_name: "reward_earned"}`. */
    data class RewardEarned(val rewards: List<GameReward>) : GameProgressionEvent() {
        override val eventName: String = "reward_earned"
        override val payload: Map<String, String>
            get() {
                // Builds one JSON object per reward, in list order. An empty rewards list gives
                // the text "[]"; the key is still sent.
                val array = JSONArray()
                rewards.forEach { array.put(it.toJson()) }
                // The array is turned into text here, so the receiver gets a string that holds
                // JSON. For example, one reward named "gem" with quantity 5 becomes the text of a
                // one-element array whose object has name "gem" and quantity 5.
                return mapOf("rewards" to array.toString())
            }
    }

    /** Wire event: `{event_name: "web_shop_purchase"}`. */
    data class WebShopPurchase(
        val productId: String,
        val priceMicros: Int,
        val currencyCode: String,
        val contents: List<WebShopContent>,
    ) : GameProgressionEvent() {
        override val eventName: String = "web_shop_purchase"
        override val payload: Map<String, String>
            get() {
                // The contents become nested JSON objects, while the product fields stay as flat
                // strings beside them.
                val array = JSONArray()
                contents.forEach { array.put(it.toJson()) }
                // All four entries are required, so no key is ever left out. A priceMicros of
                // 1990000 is sent as the string "1990000".
                return mapOf(
                    "product_id" to productId,
                    "price_micros" to priceMicros.toString(),
                    "currency_code" to currencyCode,
                    "contents" to array.toString(),
                )
            }
    }

    /** Wire event: `{event_name: "hard_currency_spent"}`. */
    data class HardCurrencySpent(
        val name: String,
        val quantity: Int,
        val reason: String? = null,
    ) : GameProgressionEvent() {
        override val eventName: String = "hard_currency_spent"
        override val payload: Map<String, String>
            get() = mutableMapOf<String, String>().apply {
                put("name", name)
                // Quantity is sent as its decimal string with no range check, so 0 or -5 pass
                // through as "0" or "-5".
                put("quantity", quantity.toString())
                reason?.let { put("reason", it) }
            }
    }

    /** Wire event: `{event_name: "hard_currency_earned"}`. */
    data class HardCurrencyEarned(
        val name: String,
        val quantity: Int,
        val reason: String? = null,
    ) : GameProgressionEvent() {
        /**
         * The payload has the same shape as HardCurrencySpent; only the event name differs.
         */
        override val eventName: String = "hard_currency_earned"
        override val payload: Map<String, String>
            get() = mutableMapOf<String, String>().apply {
                put("name", name)
                put("quantity", quantity.toString())
                reason?.let { put("reason", it) }
            }
    }

    /** Wire event: `{event_name: "soft_currency_earned"}`. */
    data class SoftCurrencyEarned(
        val name: String,
        val quantity: Int,
        val reason: String? = null,
        val cost: Int? = null,
    ) : GameProgressionEvent() {
        override val eventName: String = "soft_currency_earned"
        override val payload: Map<String, String>
            get() = mutableMapOf<String, String>().apply {
                put("name", name)
                put("quantity", quantity.toString())
                reason?.let { put("reason", it) }
                // Cost is added only when it is non-null. A cost of 0 is still sent as "0",
                // because the check is for null, not for zero.
                cost?.let { put("cost", it.toString()) }
            }
    }

    /** Wire event: `{event_name: "soft_currency_spent"}`. */
    data class SoftCurrencySpent(
        val name: String,
        val quantity: Int,
        val reason: String? = null,
    ) : GameProgressionEvent() {
        /**
         * This mirrors SoftCurrencyEarned but has no optional cost field.
         */
        override val eventName: String = "soft_currency_spent"
        override val payload: Map<String, String>
            get() = mutableMapOf<String, String>().apply {
                put("name", name)
                put("quantity", quantity.toString())
                reason?.let { put("reason", it) }
            }
    }

    /** Wire event: `{event_name: "boosters_purchased"}`. */
    data class BoostersPurchased(val boosters: List<GameBooster>) : GameProgressionEvent() {
        override val eventName: String = "boosters_purchased"
        override val payload: Map<String, String>
            get() {
                val array = JSONArray()
                boosters.forEach { array.put(it.toJson()) }
                // Each booster goes through GameBooster.toJson, so the numeric fields inside this
                // string stay JSON numbers.
                return mapOf("boosters" to array.toString())
            }
    }

    /** Wire event: `{event_name: "booster_used"}`. */
    data class BoosterUsed(
        val name: String,
        val quantity: Int,
        val context: String? = null,
    ) : GameProgressionEvent() {
        override val eventName: String = "booster_used"
        override val payload: Map<String, String>
            get() = mutableMapOf<String, String>().apply {
                put("name", name)
                put("quantity", quantity.toString())
                // Context is written only when it is given. An empty string is not null, so it is
                // still sent.
                context?.let { put("context", it) }
            }
    }

    /** Wire event: `{event_name: "in_game_store_open"}`. */
    data class InGameStoreOpen(val products: List<InGameStoreProduct>) : GameProgressionEvent() {
        override val eventName: String = "in_game_store_open"
        override val payload: Map<String, String>
            get() {
                val array = JSONArray()
                products.forEach { array.put(it.toJson()) }
                // This follows the same pattern as RewardEarned: products go in list order, and an
                // empty list gives "[]".
                return mapOf("products" to array.toString())
            }
    }

    /** Wire event: `{event_name: "in_game_store_close"}`. */
    data class InGameStoreClose(val durationMs: Int? = null) : GameProgressionEvent() {
        /**
         * When durationMs is null the payload is an empty map, so the event carries only its name.
         */
        override val eventName: String = "in_game_store_close"
        override val payload: Map<String, String>
            get() = mutableMapOf<String, String>().apply {
                // The duration is sent as a decimal string, so 1500 becomes "1500".
                durationMs?.let { put("duration_ms", it.toString()) }
            }
    }

    /** Wire event: `{event_name: "in_game_store_click"}`. */
    data class InGameStoreClick(
        val name: String,
        val priceMicros: Int,
        val currencyCode: String,
        val sku: String? = null,
    ) : GameProgressionEvent() {
        /**
         * These are the same fields as InGameStoreProduct, but here they go into the flat payload,
         * so price_micros is a string and not a JSON number.
         */
        override val eventName: String = "in_game_store_click"
        override val payload: Map<String, String>
            get() = mutableMapOf<String, String>().apply {
                put("name", name)
                put("price_micros", priceMicros.toString())
                put("currency_code", currencyCode)
                sku?.let { put("sku", it) }
            }
    }

    /** Wire event: `{event_name: "iap_impression"}`. */
    data class IapImpression(
        val sku: String,
        val name: String,
        val priceMicros: Int,
        val currencyCode: String,
    ) : GameProgressionEvent() {
        /**
         * Every field is required, so the payload always has exactly these four keys.
         */
        override val eventName: String = "iap_impression"
        override val payload: Map<String, String>
            get() = mapOf(
                "sku" to sku,
                "name" to name,
                "price_micros" to priceMicros.toString(),
                "currency_code" to currencyCode,
            )
    }

    /** Wire event: `{event_name: "iap_click"}`. */
    data class IapClick(
        val sku: String,
        val name: String,
        val priceMicros: Int,
        val currencyCode: String,
    ) : GameProgressionEvent() {
        /**
         * This is the same payload as IapImpression under a different event name.
         */
        override val eventName: String = "iap_click"
        override val payload: Map<String, String>
            get() = mapOf(
                "sku" to sku,
                "name" to name,
                "price_micros" to priceMicros.toString(),
                "currency_code" to currencyCode,
            )
    }

    /** Custom event that bypasses typed payloads. */
    data class Custom(
        override val eventName: String,
        override val payload: Map<String, String> = emptyMap(),
    ) : GameProgressionEvent()

    /** Fully-specified raw event, bypassing typed shapes. */
    data class Raw(
        override val eventName: String,
        override val payload: Map<String, String>,
    ) : GameProgressionEvent()
}
