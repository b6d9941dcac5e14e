/*
 * Converts purchase products to and from Gson JSON objects, handling only the ProductWithOffers
 * variant. The type is stored as its enum name and read back by matching ProductType2 values. A
 * missing or JSON-null label or subtitle becomes null. Any other variant, and any read failure,
 * throws IllegalStateException.
 */
package io.tormera.sdk

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * The JSON keys differ from the property names: "iconUrl" holds label and "description" holds subtitle.
 */
class RewardInAppPurchaseAdapter : JsonSerializer<PurchaseProduct>, JsonDeserializer<PurchaseProduct> {
    override fun serialize(
        src: PurchaseProduct?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        if (src is PurchaseProduct.ProductWithOffers) {
            val result = JsonObject()
            result.addProperty("productId", src.productId)
            result.addProperty("type", src.type.name)
            result.addProperty("iconUrl", src.label)
            result.addProperty("description", src.subtitle)
            result.addProperty("name", src.name)
            // Offers go through the caller's context, so any adapters registered for the offer
            // type apply; a null context throws.
            result.add("offers", context!!.serialize(src.offers))
            return result
        } else {
            error("serialize - Reward InAppPurchase should always be Loaded")
        }
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): PurchaseProduct {
        // A null element or a non-object fails here, outside the try, so it is not turned into the
        // error below.
        val data = json!!.asJsonObject
        // A missing required key (its null asString throws) or an unknown type name (first throws)
        // is rethrown as one generic error without its cause.
        try {
            return PurchaseProduct.ProductWithOffers(
                productId = data["productId"].asString,
                type = data["type"].asString.let { value -> ProductType2.values().first { it.name == value } },
                label = data["iconUrl"]?.takeUnless { it.isJsonNull }?.asString,
                name = data["name"].asString,
                subtitle = data["description"]?.takeUnless { it.isJsonNull }?.asString,
                offers = context!!.deserialize(data["offers"], ProductOfferTypeToken().type)
            )
        } catch (e: Exception) {
            error("deserialize - Reward InAppPurchase should always be Loaded")
        }
    }
}

/**
 * The Gson type of a product's offer list.
 */
internal class ProductOfferTypeToken : TypeToken<List<InAppPurchaseOfferDetails>>()
