/*
 * Holds persisted purchase state: past and advertised product ids, per-ProductDetails id sets and
 * product caches, billing config, fetch results, active ids, unconfirmed purchases and manifest
 * product types. Gson maps each property to the snake_case key in its annotation.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * Each ProductDetails-keyed default starts with one empty entry per value of
 * ProductDetails.values(). The fetch-result default is built from knownPurchaseProducts, giving
 * each listed id LastProductFetchBillingResult(0, null): known products of X to {a, b} yield X to
 * {a: (0, null), b: (0, null)}. With the empty defaults, each key maps to an empty map.
 */
data class PurchaseStorageData(
    @SerializedName(value = "past_purchase_product_ids")
    var pastPurchaseProductIds: List<String>? = null,
    @SerializedName("past_advertised_purchase_product_ids")
    val pastAdvertisedPurchaseProductIds: MutableList<String> = mutableListOf(),
    @SerializedName("known_purchase_products")
    val knownPurchaseProducts: Map<ProductDetails, MutableSet<String>> = ProductDetails.values().associateWith { mutableSetOf<String>() },
    @SerializedName("non_fetched_purchase_products")
    val nonFetchedPurchaseProducts: Map<ProductDetails, MutableSet<String>> = ProductDetails.values().associateWith { mutableSetOf<String>() },
    @SerializedName("cached_purchase_product_details")
    val cachedPurchasedProducts: Map<ProductDetails, MutableMap<String, ProductInfo>> = ProductDetails.values().associateWith { mutableMapOf<String, ProductInfo>() },
    @SerializedName("billing_config")
    var billingConfig: BillingConfig? = null,
    @SerializedName("last_product_fetch_billing_result_per_product")
    var lastProductFetchBillingResultPerProduct: Map<ProductDetails, Map<String, LastProductFetchBillingResult>> = knownPurchaseProducts.mapValues { (_, productIds) ->
        productIds.associateWithTo(mutableMapOf<String, LastProductFetchBillingResult>()) { LastProductFetchBillingResult(0, null) }
    },
    @SerializedName("active_purchase_product_ids")
    var activePurchaseProductids: MutableMap<ProductDetails, MutableSet<String>>? = null,
    @SerializedName("non_confirmed_purchases")
    val nonConfirmedPurchases: MutableMap<String, PurchaseRecord> = mutableMapOf(),
    @SerializedName("manifest_purchase_product_info")
    val manifestPurchaseProductInfo: MutableMap<String, ProductType> = mutableMapOf(),
)
