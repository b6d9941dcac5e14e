/*
 * Converts an AdFlowSource to and from a small JSON object tagged by a "type" string, so Gson can
 * store and restore which path started an ad flow. serialize writes the tag plus the one field
 * each subtype carries, and deserialize reads the same tags back. The tag strings in both methods
 * must stay in step, or stored values stop round-tripping.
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

internal class AdTriggerJsonAdapter : JsonSerializer<AdFlowSource>, JsonDeserializer<AdFlowSource> {

    override fun serialize(
        src: AdFlowSource?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {

        // Any subtype not matched below serializes to an empty object with no "type" field.
        return when (src) {
            is AdFlowSource.TriggerAdFlowSource -> {
                JsonObject().apply {
                    addProperty("type", "automatic")
                    addProperty("ad_trigger_type", src.triggerType)
                }
            }

            is AdFlowSource.AutomaticAdFlowSource -> {
                JsonObject().apply {
                    addProperty("type", "automatic_override")
                }
            }

            is AdFlowSource.ManualAdFlowSource -> {
                JsonObject().apply {
                    addProperty("type", "manual")
                    addProperty("productId", src.productId)
                }
            }

            else -> JsonObject()
        }
    }

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): AdFlowSource {
        // The input must be a non-null JSON object that has a "type" entry, or reading it fails
        // here or on the next line.
        val obj = json!!.asJsonObject
        val type = obj.get("type").asString

        return when (type) {
            "automatic" -> {
                // A missing ad_trigger_type gives a null trigger type, not an error; the same
                // holds for productId in the manual case.
                AdFlowSource.TriggerAdFlowSource(obj.get("ad_trigger_type")?.asString)
            }

            "automatic_override" -> {
                AdFlowSource.AutomaticAdFlowSource
            }

            "manual" -> {
                AdFlowSource.ManualAdFlowSource(obj.get("productId")?.asString)
            }

            else -> {
                // Only the three tags written by serialize are accepted; any other tag throws.
                throw JsonParseException("Unknown asset type")
            }
        }
    }
}
