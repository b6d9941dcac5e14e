package io.tormera.sdk

import kotlinx.coroutines.Dispatchers

/**
 * Selects the ad to show and keeps track of the ads already picked.
 */
internal class AdPicker(
    private val type: AdPickerType,
    private val configProvider: ConfigProvider,
    private val storage: BannerStorage,
    private val factory: StoragePaths,
    val logger: Logger,
) {
    /**
     * Pick history is loaded once per instance and saved back after every recorded pick.
     */
    private val selectedIds = storage.getState(type)
    /**
     * Guards reads and writes of selectedIds in selectBestAd.
     */
    private val lock = Any()

    /**
     * Determines which ad to surface based on provided ads, or returns null if no ad should be surfaced.
     */
    fun pickAd(ads: List<Advertising>, adFlowSource: AdFlowSource): AdRecord? {
        val adWrappers = eligibleAds(ads)

        return try {
            // A NoAdException makes pickAd return null without trying selectBestAd.
            findPreferredAd(adFlowSource, adWrappers)
                ?: selectBestAd(adWrappers, adFlowSource, saveShownId = true)
        } catch (e: NoAdException) {
            null
        }
    }

    /**
     * The ads that may be picked, each with its player; a readiness check picks from these
     * without recording a pick.
     */
    fun eligibleAds(ads: List<Advertising>): List<AdRecord> =
        ads.filterNonConsumablePurchase().createAdWrappers()

    /**
     * Returns the ad matching the product id of a manual flow.
     *
     * Without a match, null is returned when the meta config sets
     * showFailForMissingManualProductEnabled to false; otherwise [NoAdException] is thrown.
     */
    fun findPreferredAd(flow: AdFlowSource, records: List<AdRecord>): AdRecord? {
        // Only manual flows with a product id search by product; others go straight to
        // selectBestAd.
        val productIdToSearch = (flow as? AdFlowSource.ManualAdFlowSource)?.productId ?: return null

        val strictMatch = records.firstOrNull {
            it.ad.inAppPurchase?.productId == productIdToSearch
        }

        if (strictMatch != null) return strictMatch

        // Without a meta config, the missing product counts as a failure.
        val isFallbackAllowed = configProvider.meta?.showFailForMissingManualProductEnabled ?: true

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
    fun selectBestAd(
        records: List<AdRecord>,
        flow: AdFlowSource,
        saveShownId: Boolean,
    ): AdRecord? {
        // Automatic flows ignore and never update the pick history, and consider only ads with
        // isShouldSurface.
        if (flow is AdFlowSource.AutomaticAdFlowSource) {
            return records.filter { it.ad.shouldSurface }
                .maxByOrNull { it.ad.config.cpi }
        }

        synchronized(lock) {
            val unseenContent = records.filter { it.ad.id !in selectedIds.selected }

            // Once every ad was picked, the history restarts, e.g. ads A, B with history {A, B}
            // leaves history {winner}.
            if (unseenContent.isEmpty() && saveShownId) {
                selectedIds.selected.clear()
            }

            // When every ad was already picked, all ads compete again.
            val selectionPool = if (unseenContent.isEmpty()) records else unseenContent

            // Highest config.cpi wins; on a tie the earliest in list order is chosen.
            val winner = selectionPool.maxByOrNull { it.ad.config.cpi }

            if (saveShownId) {
                markSelected(winner)
            }

            return winner
        }
    }

    private fun markSelected(record: AdRecord?) {
        record?.ad?.id?.let { selectedIds.selected.add(it) }
        // History is persisted even when there is no winner.
        storage.setState(type, selectedIds)
    }

    private fun List<Advertising>.createAdWrappers(): List<AdRecord> {
        val adWrappers = map { ad ->
            val assetPath = ad.assetPath
            val type = ad.type

            val adOverlay = when {
                // Ads missing a type or an asset path get no overlay.
                type != null && assetPath != null -> {
                    // Asset paths are relative to factory.rootPath.
                    val absoluteAssetPath = "${factory.rootPath}/$assetPath"

                    when (type) {
                        Advertising.AdType.VAST -> {
                            MediaPlayerWrapper(
                                absoluteAssetPath,
                                logger = TaggedLogger(MediaPlayerWrapper::class.java.getSimpleClassName()),
                                mainDispatcher = Dispatchers.Main,
                            )
                        }

                        Advertising.AdType.MRAID -> {
                            // The html player reads its creative from a file: URL.
                            WebViewPlayer(
                                java.io.File(absoluteAssetPath).toURI().toString(),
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

    private fun List<Advertising>.filterNonConsumablePurchase(): List<Advertising> {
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
    class NoAdException : Exception()
}
