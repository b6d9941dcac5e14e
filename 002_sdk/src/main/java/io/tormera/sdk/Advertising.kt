/*
 * Models one cached ad as read by Gson, together with its media asset and optional in-app
 * purchase. The asset and the purchase drive the derived properties: assetPath exists only for a
 * Path asset, and purchaseStatus tells purchase ads apart from the others. withProductPurchase
 * turns a product lookup result into a PurchaseProduct variant and returns a copy carrying it.
 * AdsValidator later reads those variants to pick an error reason.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * Gson reads each field from its full name or a one-letter alternate; inAppPurchase,
 * shouldSurface and the HTML overlay fields accept only their full names.
 */
data class Advertising(
    @SerializedName(value = "id", alternate = ["a"])
    val id: String,
    @SerializedName(value = "type", alternate = ["b"])
    val type: AdType?,
    @SerializedName(value = "contentType", alternate = ["c"])
    val contentType: String,
    @SerializedName(value = "duration", alternate = ["d"])
    val duration: Int,
    @SerializedName(value = "source", alternate = ["e"])
    val source: AdvertisingSource,
    @SerializedName(value = "tracker", alternate = ["f"])
    val tracker: AdvertisingTracker,
    @SerializedName(value = "config", alternate = ["g"])
    val config: AdvertisingConfig,
    @SerializedName(value = "auction", alternate = ["h"])
    val auction: AdvertisingAuction,
    @SerializedName(value = "targetApp", alternate = ["i"])
    val targetApp: TargetApp?,
    @SerializedName(value = "inAppPurchase")
    val inAppPurchase: PurchaseProduct?,
    @SerializedName(value = "campaignId", alternate = ["j"])
    val campaignId: String?,
    @SerializedName(value = "isOutdated", alternate = ["k"])
    var isOutdated: Boolean,
    @SerializedName(value = "shouldSurface")
    var shouldSurface: Boolean,
    @SerializedName(value = "asset", alternate = ["l"])
    var asset: Asset,
    @SerializedName(value = "htmlOverlayUrl")
    val htmlOverlayUrl: String? = null,
    @SerializedName(value = "htmlOverlay")
    val htmlOverlay: Asset? = null
) {
    /**
     * Null for Empty and Error assets; AdsValidator treats an ad without a path as having no
     * loaded assets.
     */
    val assetPath: String?
        get() = (asset as? Asset.Path)?.assetPath

    /**
     * 1 for a purchase ad and 2 for any other; no third value occurs.
     */
    val purchaseStatus: Int
        get() = if (inAppPurchase != null) 1 else 2

    /**
     * Returns a new instance and leaves this one unchanged. The label is kept from the current
     * inAppPurchase, so it is null when the ad had no purchase yet. A ProductInfo becomes
     * ProductWithOffers. An ErrorEvent is sorted by its code: -37 is checked first, then
     * recoverable codes, then everything else. Any other identifier type throws
     * IllegalStateException.
     */
    internal fun withProductPurchase(originalType: ProductType2, product: TypedIdentifier): Advertising {
        val productWithDetail = when (product) {
            is ProductInfo -> PurchaseProduct.ProductWithOffers(product.id, originalType, inAppPurchase?.label, product.name, product.description, product.offers)
            is ErrorEvent -> if (product.errorCode == -37) {
                PurchaseProduct.SubscriptionProduct(product.id, originalType, inAppPurchase?.label, product.errorCode, product.errorMessage)
            } else if (product.errorCode.isRecoverableResponseCode()) {
                PurchaseProduct.ConsumableProduct(product.id, originalType, inAppPurchase?.label, product.errorCode, product.errorMessage)
            } else {
                PurchaseProduct.NonConsumableProduct(product.id, originalType, inAppPurchase?.label, product.errorCode, product.errorMessage)
            }
            else -> throw IllegalStateException("No other InAppPurchaseDetails instance possible")
        }
        return copy(inAppPurchase = productWithDetail)
    }

    /**
     * The asset states of an ad: none yet, a failed load with its message, or a file path, which
     * is the only state that counts as loaded.
     */
    sealed class Asset {
        object Empty : Asset()

        class Error(val errorMessage: String) : Asset()
        class Path(val assetPath: String) : Asset()

        companion object
    }

    /**
     * category names the media kind of each format. VAST is also read from the alternate value
     * "1", while MRAID is read only from its full name.
     */
    enum class AdType(val category: String) {
        @SerializedName(value = "VAST", alternate = ["1"])
        VAST(category = "video"),

        @SerializedName(value = "MRAID")
        MRAID(category = "html")
    }

    companion object
}
