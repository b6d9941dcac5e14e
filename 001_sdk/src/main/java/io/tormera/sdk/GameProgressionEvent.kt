/*
 * Models game-progression analytics events as a sealed hierarchy in which each event exposes a
 * wire event name and a flat string-to-string payload map. Most subclasses build that map from
 * their typed properties: a null optional property is left out of the map, and numbers are turned
 * into decimal text with toString. Events that carry lists serialize each element through its own
 * toJson into an org.json JSONArray, then store the array's text as one payload value, so nested
 * structure travels as embedded JSON. Payloads are getters rebuilt on every read, except Custom's,
 * which is built once at construction, and Raw's, which is passed through unchanged.
 */
package io.tormera.sdk

import org.json.JSONArray
import org.json.JSONObject

/**
 * A game-progression event.
 *
 * Required properties are immutable constructor params; optional ones are
 * nullable defaults.
 */
sealed class GameProgressionEvent {
    /** Wire event name (e.g. `"segment_start"`). */
    internal abstract val eventName: String

    /** Wire params map (everything except `eventName`). */
    internal abstract val payload: Map<String, String>

    // region segment_start / segment_end

    data class SegmentStart(
        val name: String,
        val parent: String? = null,
        val root: String? = null,
    ) : GameProgressionEvent() {
        // The event name is a fixed per-class constant, while payload below is a getter, so each
        // read builds a fresh map from the immutable constructor values.
        override val eventName = "segment_start"
        override val payload: Map<String, String>
            get() = buildMap {
                // Example: SegmentStart("level_3", parent = "world_1") yields {name=level_3,
                // parent=world_1} with no root key at all, because the null root is skipped rather
                // than stored as an empty value.
                put("name", name)
                parent?.let { put("parent", it) }
                root?.let { put("root", it) }
            }
    }

    data class SegmentEnd(
        val name: String,
        val result: SegmentResult,
        val parent: String? = null,
        val root: String? = null,
    ) : GameProgressionEvent() {
        override val eventName = "segment_end"
        override val payload: Map<String, String>
            get() = buildMap {
                put("name", name)
                // The result goes out as the enum's lowercase wire string, so SegmentResult.FAILED
                // becomes "failed", never the Kotlin constant name.
                put("result", result.value)
                parent?.let { put("parent", it) }
                root?.let { put("root", it) }
            }
    }

    /**
     * Each constant's value is the exact string written to the payload, so renaming a constant is
     * harmless but changing a value changes what is sent.
     */
    enum class SegmentResult(val value: String) {
        COMPLETED("completed"),
        FAILED("failed"),
        ABANDONED("abandoned"),
    }

    // endregion

    // region reward_earned

    data class RewardEarned(val rewards: List<GameReward>) : GameProgressionEvent() {
        override val eventName = "reward_earned"
        override val payload: Map<String, String>
            get() {
                // Each reward becomes a JSON object, and the whole array is flattened into one
                // string entry under "rewards", for example
                // [{"name":"gem","quantity":5},{"name":"key"}]; an empty list gives the text "[]".
                val array = JSONArray()
                rewards.forEach { array.put(it.toJson()) }
                return mapOf("rewards" to array.toString())
            }
    }

    // endregion

    // region hard_currency_spent / _earned

    data class HardCurrencySpent(
        val name: String,
        val quantity: Int,
        val balanceBefore: Long,
        val reason: String? = null,
    ) : GameProgressionEvent() {
        /**
         * The payload has the same keys as HardCurrencyEarned; only the event name tells spending
         * from earning, so quantity is not signed.
         */
        override val eventName = "hard_currency_spent"
        override val payload: Map<String, String>
            get() = buildMap {
                put("name", name)
                put("quantity", quantity.toString())
                // balanceBefore is a Long, so toString writes it as plain decimal text with no
                // separators, for example 1500000 becomes "1500000".
                put("balance_before", balanceBefore.toString())
                reason?.let { put("reason", it) }
            }
    }

    data class HardCurrencyEarned(
        val name: String,
        val quantity: Int,
        val balanceBefore: Long,
        val reason: String? = null,
    ) : GameProgressionEvent() {
        /**
         * Same shape as HardCurrencySpent, but with a different event name.
         */
        override val eventName = "hard_currency_earned"
        override val payload: Map<String, String>
            get() = buildMap {
                put("name", name)
                put("quantity", quantity.toString())
                put("balance_before", balanceBefore.toString())
                reason?.let { put("reason", it) }
            }
    }

    // endregion

    // region soft_currency_earned / _spent

    data class SoftCurrencyEarned(
        val name: String,
        val quantity: Int,
        val balanceBefore: Long,
        val reason: String? = null,
        val cost: Int? = null,
    ) : GameProgressionEvent() {
        /**
         * This is the only currency event with an optional cost field; the other three currency
         * events share the rest of its keys.
         */
        override val eventName = "soft_currency_earned"
        override val payload: Map<String, String>
            get() = buildMap {
                put("name", name)
                put("quantity", quantity.toString())
                put("balance_before", balanceBefore.toString())
                reason?.let { put("reason", it) }
                // When cost is present it is written as decimal text like the other numbers; when
                // it is null the "cost" key does not appear.
                cost?.let { put("cost", it.toString()) }
            }
    }

    data class SoftCurrencySpent(
        val name: String,
        val quantity: Int,
        val balanceBefore: Long,
        val reason: String? = null,
    ) : GameProgressionEvent() {
        /**
         * Unlike SoftCurrencyEarned, this has no cost property, so its payload never contains a
         * "cost" key.
         */
        override val eventName = "soft_currency_spent"
        override val payload: Map<String, String>
            get() = buildMap {
                put("name", name)
                put("quantity", quantity.toString())
                put("balance_before", balanceBefore.toString())
                reason?.let { put("reason", it) }
            }
    }

    // endregion

    // region boosters_purchased / booster_used

    data class BoostersPurchased(val boosters: List<GameBooster>) : GameProgressionEvent() {
        override val eventName = "boosters_purchased"
        override val payload: Map<String, String>
            get() {
                // Boosters are serialized as an array of objects whose four fields are all
                // required, so each element always carries name, quantity, currency_name and cost.
                val array = JSONArray()
                boosters.forEach { array.put(it.toJson()) }
                return mapOf("boosters" to array.toString())
            }
    }

    data class BoosterUsed(
        val name: String,
        val quantity: Int,
        val context: String? = null,
    ) : GameProgressionEvent() {
        override val eventName = "booster_used"
        override val payload: Map<String, String>
            get() = buildMap {
                // Quantity is required here, whereas context is optional and omitted when null.
                put("name", name)
                put("quantity", quantity.toString())
                context?.let { put("context", it) }
            }
    }

    // endregion

    // region in-game shop

    data class InGameShopOpen(val products: List<InGameShopProduct>) : GameProgressionEvent() {
        override val eventName = "in_game_shop_open"
        override val payload: Map<String, String>
            get() {
                val array = JSONArray()
                // Products are nested through shopProductJson, so they use the same keys as the
                // flat IAP events below, but price_micros appears there as a JSON number rather
                // than as text.
                products.forEach { array.put(it.toJson()) }
                return mapOf("products" to array.toString())
            }
    }

    data class InGameShopClose(val durationMs: Int? = null) : GameProgressionEvent() {
        override val eventName = "in_game_shop_close"
        override val payload: Map<String, String>
            get() = buildMap {
                // With durationMs left null, the payload is an empty map and only the event name
                // identifies the event.
                durationMs?.let { put("duration_ms", it.toString()) }
            }
    }

    data class InGameIapImpression(
        val gameProductId: String,
        val productId: String,
        val priceMicros: Long,
        val currencyCode: String,
        val source: IapSource,
        val name: String? = null,
        val externalId: String? = null,
    ) : GameProgressionEvent() {
        override val eventName = "in_game_iap_impression"
        override val payload: Map<String, String>
            get() = buildMap {
                // InGameIapClick writes the same keys in the same order; only the event name tells
                // an impression from a click.
                put("game_product_id", gameProductId)
                put("product_id", productId)
                name?.let { put("name", it) }
                // In this flat payload the price is text, for example 990000L becomes "990000",
                // unlike the numeric value inside nested product objects.
                put("price_micros", priceMicros.toString())
                put("currency_code", currencyCode)
                // The source enum is sent as its lowercase value under "iap_source", so the
                // property name and the wire key differ.
                put("iap_source", source.value)
                externalId?.let { put("external_id", it) }
            }
    }

    data class InGameIapClick(
        val gameProductId: String,
        val productId: String,
        val priceMicros: Long,
        val currencyCode: String,
        val source: IapSource,
        val name: String? = null,
        val externalId: String? = null,
    ) : GameProgressionEvent() {
        /**
         * This mirrors InGameIapImpression field for field, and both take an IapSource, which the
         * web-shop events do not.
         */
        override val eventName = "in_game_iap_click"
        override val payload: Map<String, String>
            get() = buildMap {
                put("game_product_id", gameProductId)
                put("product_id", productId)
                name?.let { put("name", it) }
                put("price_micros", priceMicros.toString())
                put("currency_code", currencyCode)
                put("iap_source", source.value)
                externalId?.let { put("external_id", it) }
            }
    }

    // endregion

    // region web shop

    data class WebShopOpen(
        val products: List<WebShopProduct>,
        val placement: String? = null,
    ) : GameProgressionEvent() {
        override val eventName = "web_shop_open"
        override val payload: Map<String, String>
            get() = buildMap {
                // The products array is built inside buildMap and stored as text, so placement and
                // during_ad sit beside it as sibling keys.
                val array = JSONArray()
                products.forEach { array.put(it.toJson()) }
                put("products", array.toString())
                placement?.let { put("placement", it) }
                // Every web-shop payload in this hierarchy sets during_ad to the literal string
                // "false", and no constructor parameter can change it.
                put("during_ad", "false")
            }
    }

    data class WebShopClose(val durationMs: Int? = null) : GameProgressionEvent() {
        override val eventName = "web_shop_close"
        override val payload: Map<String, String>
            get() = buildMap {
                // The duration key is optional, but during_ad is always written, so this map is
                // never empty, unlike InGameShopClose's.
                durationMs?.let { put("duration_ms", it.toString()) }
                put("during_ad", "false")
            }
    }

    data class WebShopClick(
        val gameProductId: String,
        val productId: String,
        val priceMicros: Long,
        val currencyCode: String,
        val name: String? = null,
        val externalId: String? = null,
    ) : GameProgressionEvent() {
        /**
         * This is like InGameIapClick without an IAP source; it adds the fixed during_ad flag
         * instead.
         */
        override val eventName = "web_shop_click"
        override val payload: Map<String, String>
            get() = buildMap {
                put("game_product_id", gameProductId)
                put("product_id", productId)
                name?.let { put("name", it) }
                put("price_micros", priceMicros.toString())
                put("currency_code", currencyCode)
                externalId?.let { put("external_id", it) }
                put("during_ad", "false")
            }
    }

    data class WebShopPurchase(
        val gameProductId: String,
        val productId: String,
        val priceMicros: Long,
        val currencyCode: String,
        val contents: List<WebShopContent>,
        val externalId: String? = null,
    ) : GameProgressionEvent() {
        /**
         * This is the only web-shop event that carries both a price and a nested list of what was
         * bought.
         */
        override val eventName = "web_shop_purchase"
        override val payload: Map<String, String>
            get() = buildMap {
                put("game_product_id", gameProductId)
                put("product_id", productId)
                put("price_micros", priceMicros.toString())
                put("currency_code", currencyCode)
                val array = JSONArray()
                // Each content item contributes name and quantity, and a type only when one was
                // given, so purchases with untyped items still serialize.
                contents.forEach { array.put(it.toJson()) }
                put("contents", array.toString())
                externalId?.let { put("external_id", it) }
                put("during_ad", "false")
            }
    }

    // endregion

    // region external_account_linked / custom / raw

    data class ExternalAccountLinked(val externalPlatformName: String) : GameProgressionEvent() {
        override val eventName = "external_account_linked"
        /**
         * The payload holds exactly one key and no optional fields.
         */
        override val payload: Map<String, String>
            get() = mapOf("external_platform_name" to externalPlatformName)
    }

    /**
     * Sent as `game_custom_event`; the given name is added to the payload
     * as `custom_event_name`.
     */
    class Custom(
        val name: String,
        payload: Map<String, String> = emptyMap(),
    ) : GameProgressionEvent() {
        /**
         * Custom is a plain class, not a data class, so two instances with equal values are not
         * equal and print without their fields.
         */
        override val eventName = "game_custom_event"
        /**
         * Because the name entry is on the right of the plus, it overrides a caller key with the
         * same name: Custom("tutorial_done", mapOf("custom_event_name" to "x", "step" to "4"))
         * gives {custom_event_name=tutorial_done, step=4}.
         */
        override val payload: Map<String, String> = payload + ("custom_event_name" to name)
    }

    /**
     * Sends the given event name and payload unchanged.
     */
    data class Raw(
        override val eventName: String,
        override val payload: Map<String, String>,
    ) : GameProgressionEvent()

    // endregion

    enum class IapSource(val value: String) {
        /**
         * These values are written under "iap_source" by the two in-game IAP events.
         */
        SHOP("shop"),
        POPUP("popup"),
        OTHER("other"),
    }

    /**
     * Used only by WebShopContent, where the type is optional and is written as its value string.
     */
    enum class WebShopContentType(val value: String) {
        HARD_CURRENCY("hard_currency"),
        SOFT_CURRENCY("soft_currency"),
        BOOSTER("booster"),
        OTHER("other"),
    }

    /** Single reward entry inside a [RewardEarned]. */
    data class GameReward(
        val name: String,
        val quantity: Int? = null,
        val reason: String? = null,
    ) {
        /**
         * Unlike the flat payloads, quantity goes into the JSON object as a number, and both
         * optional fields are left out entirely when null.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("name", name)
            quantity?.let { put("quantity", it) }
            reason?.let { put("reason", it) }
        }
    }

    /** Single booster entry inside a [BoostersPurchased]. */
    data class GameBooster(
        val name: String,
        val quantity: Int,
        val currencyName: String,
        val cost: Int,
    ) {
        /**
         * All four fields are non-null and always written, with quantity and cost as JSON numbers.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("name", name)
            put("quantity", quantity)
            put("currency_name", currencyName)
            put("cost", cost)
        }
    }

    /** Single product inside an [InGameShopOpen]. */
    data class InGameShopProduct(
        val gameProductId: String,
        val productId: String,
        val priceMicros: Long,
        val currencyCode: String,
        val name: String? = null,
        val externalId: String? = null,
    ) {
        /**
         * The product is delegated to the shared builder, so in-game and web-shop products always
         * serialize to identical keys.
         */
        fun toJson(): JSONObject = shopProductJson(
            gameProductId, productId, name, priceMicros, currencyCode, externalId,
        )
    }

    /** Single product inside a [WebShopOpen]. */
    data class WebShopProduct(
        val gameProductId: String,
        val productId: String,
        val priceMicros: Long,
        val currencyCode: String,
        val name: String? = null,
        val externalId: String? = null,
    ) {
        /**
         * Same as InGameShopProduct.toJson; the two classes differ only in which event accepts
         * them.
         */
        fun toJson(): JSONObject = shopProductJson(
            gameProductId, productId, name, priceMicros, currencyCode, externalId,
        )
    }

    /** Single content item inside a [WebShopPurchase]. */
    data class WebShopContent(
        val name: String,
        val quantity: Int,
        val type: WebShopContentType? = null,
    ) {
        /**
         * The optional type is written as its enum's value string, for example BOOSTER becomes
         * "booster", and is dropped when null.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("name", name)
            put("quantity", quantity)
            type?.let { put("type", it.value) }
        }
    }

    /**
     * The companion is public, so shopProductJson can also be called from outside the nested
     * product classes.
     */
    companion object {
        /**
         * Parameters come in key order, with name third, which differs from the product classes'
         * constructor order; callers must pass them positionally in this order. Null name and
         * externalId are omitted, and price_micros stays a JSON number.
         */
        fun shopProductJson(
            gameProductId: String,
            productId: String,
            name: String?,
            priceMicros: Long,
            currencyCode: String,
            externalId: String?,
        ): JSONObject = JSONObject().apply {
            put("game_product_id", gameProductId)
            put("product_id", productId)
            name?.let { put("name", it) }
            put("price_micros", priceMicros)
            put("currency_code", currencyCode)
            externalId?.let { put("external_id", it) }
        }
    }
}
