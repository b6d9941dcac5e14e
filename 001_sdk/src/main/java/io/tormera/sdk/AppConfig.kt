package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * The owned game products, as stored under StorageKey.OWNED_GAME_PRODUCTS_STORAGE_KEY and sent
 * with the manifest request.
 */
internal data class AppConfig(
    @SerializedName("items") val items: List<ItemModel>
)

/**
 * One owned game product; equal game product id and external id make equal items.
 */
internal data class ItemModel(
    @SerializedName("game_product_id") val gameProductId: String,
    @SerializedName("external_id") val externalId: String?
)
