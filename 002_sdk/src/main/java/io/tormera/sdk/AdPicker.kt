package io.tormera.sdk

import kotlinx.coroutines.Dispatchers

/**
 * Selects the ad to show and keeps track of the ads already picked.
 */
internal class AdPicker(
    private val type: AdPickerType,
    private val configProvider: MetaConfigReader,
    private val storage: BannerStorage,
    private val factory: StoragePaths,
    private val logger: Logger,
) {
    /**
     * Pick history is loaded once per instance and saved back after every recorded pick.
     */
    private val selectedIds = storage.load(type)
    /**
     * Guards reads and writes of selectedIds in selectBestAd.
     */
    private val lock = Any()

    /**
     * Determines which ad to surface based on provided ads, or returns null if no ad should be surfaced.
     */
    fun pickAd(ads: List<AssetState>, adFlowSource: AdFlowSource): AdRecord? {
        val filteredAds = ads.filterNonConsumablePurchase()

        val adWrappers = filteredAds.createAdWrappers()

        return try {
            // A NoAdException makes pickAd return null without trying selectBestAd.
            adWrappers.findPreferredAd(adFlowSource)
                ?: adWrappers.selectBestAd(adFlowSource, saveShownId = true)
        } catch (e: NoAdException) {
            null
        }
    }

    /**
     * Returns the ad matching the product id of a manual flow.
     *
     * Without a match, null is returned when the meta config sets fallbackAllowed to false;
     * otherwise [NoAdException] is thrown.
     */
    private fun List<AdRecord>.findPreferredAd(flow: AdFlowSource): AdRecord? {
        // Only manual flows with a product id search by product; others go straight to
        // selectBestAd.
        val productIdToSearch = (flow as? AdFlowSource.ManualAdFlowSource)?.productId ?: return null

        val strictMatch = firstOrNull {
            it.ad.inAppPurchase?.productId == productIdToSearch
        }

        if (strictMatch != null) return strictMatch

        // Without a meta config, fallbackAllowed counts as true.
        val isFallbackAllowed = configProvider.meta?.fallbackAllowed ?: true

        return if (isFallbackAllowed) {
            throw NoAdException()
        } else {
            null
        }
    }

    /**
     * Picks the ad with the highest price, preferring ads that were not picked before.
     *
     * @param saveShownId When true, the history of picked ads is cleared once every ad was picked,
     * and the winner is recorded as picked.
     */
    private fun List<AdRecord>.selectBestAd(
        flow: AdFlowSource,
        saveShownId: Boolean,
    ): AdRecord? {
        // Automatic flows ignore and never update the pick history, and consider only ads with
        // isShouldSurface.
        if (flow is AdFlowSource.AutomaticAdFlowSource) {
            return filter { it.ad.isShouldSurface }
                .maxByOrNull { it.ad.config.low }
        }

        synchronized(lock) {
            val unseenContent = this.filter { it.ad.id !in selectedIds.selected }

            // Once every ad was picked, the history restarts, e.g. ads A, B with history {A, B}
            // leaves history {winner}.
            if (unseenContent.isEmpty() && saveShownId) {
                selectedIds.selected.clear()
            }

            // When every ad was already picked, all ads compete again.
            val selectionPool = if (unseenContent.isEmpty()) this else unseenContent

            // Highest config.low wins; on a tie the earliest in list order is chosen.
            val winner = selectionPool.maxByOrNull { it.ad.config.low }

            if (saveShownId) {
                markSelected(winner)
            }

            return winner
        }
    }

    private fun markSelected(record: AdRecord?) {
        record?.ad?.id?.let { selectedIds.selected.add(it) }
        // History is persisted even when there is no winner.
        storage.save(type, selectedIds)
    }

    private fun List<AssetState>.createAdWrappers(): List<AdRecord> {
        val adWrappers = map { ad ->
            val assetPath = ad.assetPath
            val type = ad.type

            val adOverlay = when {
                // Ads missing a type or an asset path get no overlay.
                type != null && assetPath != null -> {
                    // Asset paths are relative to factory.rootPath.
                    val absoluteAssetPath = "${factory.rootPath}/$assetPath"

                    when (type) {
                        AssetState.AdType.Mp4 -> {
                            MediaPlayerWrapper(
                                absoluteAssetPath,
                                logger = TaggedLogger(MediaPlayerWrapper::class.java.getSimpleClassName()),
                                mainDispatcher = Dispatchers.Main,
                            )
                        }

                        AssetState.AdType.Html -> {
                            WebViewPlayer(
                                absoluteAssetPath,
                                logger = TaggedLogger(WebViewPlayer::class.java.getSimpleClassName()),
                            )
                        }
                    }
                }

                else -> null
            }

            AdRecord(ad, adOverlay)
        }

        return adWrappers.filter { it.metadata != null }
    }

    private fun List<AssetState>.filterNonConsumablePurchase(): List<AssetState> {
        return filter { adState ->
            if (adState.inAppPurchase == null) {
                return@filter true
            }

            // Ads with any other purchase kind are dropped before picking.
            adState.inAppPurchase is PurchaseProduct.ProductWithOffers
        }
    }

    /**
     * Only signals an early null result inside pickAd.
     */
    private class NoAdException : Exception()
}
