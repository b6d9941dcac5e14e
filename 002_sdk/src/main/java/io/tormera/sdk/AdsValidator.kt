/*
 * Guards the ad show flow with checks that report problems by throwing ShowError instead of
 * returning a status. checkAdsEnabled compares the current connectivity flag with the online and
 * offline playback switches in the config meta. filterNonPurchaseAds can strip purchase ads from a
 * candidate list. selectAd either passes an already chosen record through or explains, through the
 * error type and reason string, why no record could be chosen. The object holds no state of its
 * own.
 */
package io.tormera.sdk

internal object AdsValidator {

    fun checkAdsEnabled(configProvider: ConfigProvider, breathMonitor: BreathMonitor) {
        val isOnline = breathMonitor.currentState.network.isConnected
        // A missing meta block counts as enabled, so only an explicit false blocks playback, and
        // each switch applies only to its own connectivity state.
        if (!(configProvider.meta?.playbackOfflineEnabled ?: true) && !isOnline) {
            throw ShowError(ShowError.Type.OFFLINE_ADS_DISABLED)
        }
        if (!(configProvider.meta?.playbackOnlineEnabled ?: true) && isOnline) {
            throw ShowError(ShowError.Type.ONLINE_ADS_DISABLED)
        }
    }

    fun filterNonPurchaseAds(ads: List<Advertising>, excludePurchases: Boolean): List<Advertising> {
        return if (excludePurchases) {
            // purchase ad variants are excluded from the ads list
            val nonPurchaseAds = ads.filter { it.inAppPurchase == null }
            // An empty result is reported as no ad available with the pending purchase reason
            // rather than returned, and so is an empty input list.
            if (nonPurchaseAds.isNotEmpty()) {
                nonPurchaseAds
            } else {
                throw ShowError(ShowError.Type.NO_AD_AVAILABLE, "in_game_purchase_pending")
            }
        } else {
            ads
        }
    }

    /**
     * Only a non-null selectedAd is ever returned. The fallback block never yields a record: every
     * branch in it throws, ordered from the coarsest cause (nothing cached) to the finest (the
     * state of the purchase data).
     */
    fun selectAd(
        nonOutdatedAds: List<Advertising>,
        selectedAd: AdRecord?,
        adFlowSource: AdFlowSource
    ): AdRecord = selectedAd ?: run {
        if (nonOutdatedAds.isEmpty()) {
            throw ShowError(ShowError.Type.NO_AD_CACHED)
        } else if (nonOutdatedAds.none { it.assetPath != null }) {
            throw ShowError(ShowError.Type.NO_AD_ASSETS_LOADED)
        } else if (nonOutdatedAds.none { it.inAppPurchase != null }) {
            throw ShowError(ShowError.Type.NO_AD_AVAILABLE, "no_install_ad_available") // some ad is cached, but it is not a purchase
        } else {
            // This list is non-empty here, because the previous branch ensures at least one ad
            // carries a purchase.
            val purchaseDetails = nonOutdatedAds.mapNotNull { it.inAppPurchase }
            val manualAdFlowSourceProductId = (adFlowSource as? AdFlowSource.ManualAdFlowSource)?.productId
            // A manual flow that names a product checks that product first. If it is absent, the
            // reason is not found; if it is present but has no offers, the reason is not loaded.
            // If it is loaded, checking falls through to the general purchase checks.
            if (manualAdFlowSourceProductId != null) {
                if (purchaseDetails.none { it.productId == manualAdFlowSourceProductId }) {
                    throw ShowError(ShowError.Type.NO_AD_AVAILABLE, "specific_in_app_purchase_not_found") // some purchase ad is cached, but not the requested
                } else if (purchaseDetails.none { it.productId == manualAdFlowSourceProductId && it is PurchaseProduct.ProductWithOffers }) {
                    throw ShowError(ShowError.Type.NO_AD_DATA_LOADED, "specific_in_app_purchase_not_loaded")
                }
            }
            if (purchaseDetails.none { it is PurchaseProduct.ProductWithOffers }) {
                // When no product has offers, the first matching rule wins: all basic, then any
                // consumable, then any non-consumable, then any subscription. For example,
                // [ConsumableProduct, SubscriptionProduct] yields billing_connection_error.
                if (purchaseDetails.all { it is PurchaseProduct.BasicProduct }) {
                    throw ShowError(ShowError.Type.NO_AD_DATA_LOADED, "new_ads_not_yet_finished_loading")
                } else if (purchaseDetails.any { it is PurchaseProduct.ConsumableProduct }) {
                    throw ShowError(ShowError.Type.NO_AD_DATA_LOADED, "billing_connection_error")
                } else if (purchaseDetails.any { it is PurchaseProduct.NonConsumableProduct }) {
                    throw ShowError(ShowError.Type.NO_AD_DATA_LOADED, "billing_internal_error")
                } else if (purchaseDetails.any { it is PurchaseProduct.SubscriptionProduct }) {
                    throw ShowError(ShowError.Type.NO_AD_DATA_LOADED, "product_data_for_type_missing")
                } else {
                    throw ShowError(ShowError.Type.NO_AD_DATA_LOADED)
                }
            } else {
                // Reached when some product has offers, yet no record was passed in.
                throw ShowError(ShowError.Type.NO_AD_AVAILABLE, "no_in_app_purchase_loaded_ad_picked")
            }
        }
    }
}
