package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * Each ProductType gets its own empty set or map by default. The per-product status default is
 * built from knownPurchaseProducts, so each known id starts as LastProductFetchBillingResult(0, null). With the
 * default empty sets, that gives an empty map for every type.
 */
internal data class PurchaseStorageData(
    @SerializedName("past_purchase_product_ids")
    var pastPurchaseProductIds: MutableList<String>? = null,
    @SerializedName("past_purchases_queried")
    var pastPurchasesQueried: Boolean? = null,
    @SerializedName("past_advertised_purchase_product_ids")
    val pastAdvertisedPurchaseProductIds: MutableList<String> = mutableListOf(),
    @SerializedName("known_purchase_products")
    val knownPurchaseProducts: Map<ProductType, MutableSet<String>> =
        ProductType.values().associateWith { mutableSetOf<String>() },
    @SerializedName("non_fetched_purchase_products")
    val nonFetchedPurchaseProducts: Map<ProductType, MutableSet<String>> =
        ProductType.values().associateWith { mutableSetOf<String>() },
    @SerializedName("cached_purchase_product_details")
    val cachedPurchasedProducts: Map<ProductType, MutableMap<String, ProductInfo>> =
        ProductType.values().associateWith { mutableMapOf<String, ProductInfo>() },
    @SerializedName("billing_config")
    var billingConfig: BillingConfig2? = null,
    @SerializedName("last_product_fetch_billing_result_per_product")
    var lastProductFetchBillingResultPerProduct: Map<ProductType, MutableMap<String, LastProductFetchBillingResult>> =
        knownPurchaseProducts.mapValues { entry -> entry.value.associateWithTo(mutableMapOf()) { LastProductFetchBillingResult(0, null) } },
    @SerializedName("active_purchase_product_ids")
    var activePurchaseProductids: MutableMap<ProductType, MutableSet<String>>? = null,
    @SerializedName("non_confirmed_purchases")
    val nonConfirmedPurchases: MutableMap<String, PurchaseRecord> = mutableMapOf(),
    @SerializedName("manifest_purchase_product_info")
    val manifestPurchaseProductInfo: MutableMap<String, ProductType2> = mutableMapOf()
)
