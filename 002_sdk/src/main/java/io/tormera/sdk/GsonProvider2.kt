/*
 * Supplies one Gson instance with custom adapters for ad assets and purchase products, while every
 * other type uses Gson's default mapping.
 */
package io.tormera.sdk

import com.google.gson.Gson
import com.google.gson.GsonBuilder

internal class GsonProvider2 {

    @JvmField
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Advertising.Asset::class.java, AssetTypeAdapter())
        .registerTypeAdapter(PurchaseProduct::class.java, RewardInAppPurchaseAdapter())
        .create()
}
