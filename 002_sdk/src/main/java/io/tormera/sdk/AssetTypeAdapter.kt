/*
 * Converts Advertising.Asset values to and from JSON for Gson, mapping Empty to "Missing", Path to
 * "Fetched" and Error to "Failed". Gson uses the adapter only once it is registered for the Asset
 * type on a GsonBuilder.
 */
package io.tormera.sdk

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Stores an Advertising.Asset as a tagged object. "type" selects the variant, and "assetPath" or "error"
 * holds its payload.
 */
internal class AssetTypeAdapter : JsonSerializer<Advertising.Asset>, JsonDeserializer<Advertising.Asset> {
    override fun serialize(
        src: Advertising.Asset?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?,
    ): JsonElement {
        val jsonObject = JsonObject()
        // A null source, or any subtype not listed here, takes the else branch and yields an empty
        // object {} with no "type" key.
        when (src) {
            is Advertising.Asset.Empty -> jsonObject.addProperty("type", "Missing")
            is Advertising.Asset.Path -> {
                jsonObject.addProperty("type", "Fetched")
                jsonObject.addProperty("assetPath", src.assetPath)
            }

            is Advertising.Asset.Error -> {
                jsonObject.addProperty("type", "Failed")
                jsonObject.addProperty("error", src.errorMessage)
            }

            else -> {}
        }
        return jsonObject
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): Advertising.Asset {
        // A null json throws NullPointerException here, and a non-object element makes
        // asJsonObject throw IllegalStateException.
        val jsonObject = json!!.asJsonObject
        // Matching is exact and case-sensitive: {"type":"Fetched","assetPath":"/a.mp4"} becomes
        // Path("/a.mp4"), while "fetched" throws JsonParseException.
        return when (jsonObject.get("type").asString) {
            "Missing" -> Advertising.Asset.Empty
            "Fetched" -> Advertising.Asset.Path(jsonObject.get("assetPath").asString)
            "Failed" -> Advertising.Asset.Error(jsonObject.get("error").asString)
            else -> throw JsonParseException("Unknown asset type")
        }
    }
}
