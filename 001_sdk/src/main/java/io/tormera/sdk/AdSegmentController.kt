/*
 * Works out a Capabilities value saying whether the segment step is not needed, not ready, applied
 * or executed, and why it is not ready. It draws on two sources: a flag set from each manifest and
 * the surfaced ads read live from the asset manager. fetchSession and saveSession bracket an
 * automatic ad flow by setting and clearing an applied flag that evaluate checks.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

internal class AdSegmentController(
    private val networkMonitor: NetworkMonitor,
    private val advertisingProvider: () -> AssetManager?,
    private val hasUnityInGamePendingPurchase: () -> Boolean,
    ioDispatcher: CoroutineDispatcher,
) : Provider<Capabilities>, SegmentStateProvider, SegmentEventsListener {

    /**
     * Set by fetchSession and cleared by saveSession; volatile so a write made on one thread is
     * seen by a later evaluate on another.
     */
    @Volatile private var segmentApplied = false
    /**
     * Comes from the last manifest, not from the asset manager, so it can disagree with readyAds.
     */
    @Volatile private var hasReadyAd = false

    private val readyAds: List<Advertising>
        get() {
            // With no asset manager there are no surfaced ads.
            val state = advertisingProvider()?.claimedRewards ?: return emptyList()
            return state.filter { it.shouldSurface }
        }

    // A surfaced ad can be shown at the next opportunity once it has a type, its asset file and,
    // if it sells a product, the product's offers.
    private fun isAwaitingShowOpportunity(ad: Advertising): Boolean =
        ad.type != null && ad.asset is Advertising.Asset.Path &&
            (ad.inAppPurchase == null || ad.inAppPurchase is PurchaseProduct.ProductWithOffers)

    private fun buildResult(
        readyAdsExist: Boolean,
        segmentState: SegmentControlState,
        segmentReason: SegmentControlReason? = null
    ) = Capabilities(
        manifestHadSurfaceAds = readyAdsExist,
        segmentControlState = segmentState,
        segmentControlReason = null
    )

    override fun get(): Capabilities = evaluate()

    fun evaluate(): Capabilities {
        val readyAdsExist = hasReadyAd

        // The checks run in this order, so being offline wins over a pending purchase, and both
        // win over the applied flag.
        if (!networkMonitor.state.isConnected) {
            return buildResult(readyAdsExist, SegmentControlState.NOT_NEEDED)
        }

        if (hasUnityInGamePendingPurchase()) {
            return buildResult(readyAdsExist, SegmentControlState.NOT_NEEDED_IAP_PENDING)
        }
        if (segmentApplied) {
            return buildResult(readyAdsExist, SegmentControlState.APPLIED)
        }

        val ready = readyAds

        val segState: Capabilities
        when {
            ready.any { isAwaitingShowOpportunity(it) } ->
                segState = Capabilities(readyAdsExist, SegmentControlState.NOT_READY, SegmentControlReason.AWAITING_SHOW_OPPORTUNITY)
            ready.isNotEmpty() -> {
                // When no ad is fully prepared, only the first surfaced ad picks the reason, and
                // its asset is checked before its purchase. For example, an ad with a Path asset
                // but no type and no purchase falls through to IAP_INVALID.
                val uinfo = ready.first()
                val reason = when {
                    uinfo.asset is Advertising.Asset.Empty -> SegmentControlReason.ASSET_LOADING
                    uinfo.asset is Advertising.Asset.Error -> SegmentControlReason.ASSET_LOAD_FAILED
                    uinfo.inAppPurchase is PurchaseProduct.BasicProduct -> SegmentControlReason.NEW_ADS_NOT_YET_FINISHED_LOADING
                    uinfo.inAppPurchase is PurchaseProduct.ConsumableProduct -> SegmentControlReason.BILLING_CONNECTION_ERROR
                    uinfo.inAppPurchase is PurchaseProduct.NonConsumableProduct -> SegmentControlReason.BILLING_INTERNAL_ERROR
                    uinfo.inAppPurchase is PurchaseProduct.SubscriptionProduct -> SegmentControlReason.PRODUCT_DATA_FOR_TYPE_MISSING
                    else -> SegmentControlReason.IAP_INVALID
                }
                segState = Capabilities(readyAdsExist, SegmentControlState.NOT_READY, reason)
            }
            // Nothing surfaces now, but the last manifest had ads to surface, so the segment
            // counts as executed.
            readyAdsExist ->
                segState = buildResult(readyAdsExist, SegmentControlState.EXECUTED)
            else ->
                segState = buildResult(readyAdsExist, SegmentControlState.NOT_NEEDED)
        }

        return segState
    }

    /**
     * Manual flows give no result. Automatic flows mark the segment applied when a surfaced ad is
     * fully prepared, so evaluate then returns APPLIED unless the device is offline or a purchase
     * is pending.
     */
    override suspend fun fetchSession(event: AdFlowSource): Capabilities? =
        when (event) {
            is AdFlowSource.ManualAdFlowSource -> null
            is AdFlowSource.AutomaticAdFlowSource -> {
                val ads = readyAds
                if (ads.any { isAwaitingShowOpportunity(it) }) {
                    segmentApplied = true
                }
                evaluate()
            }
            else -> evaluate()
        }

    override suspend fun saveSession(event: AdFlowSource) {
        when (event) {
            is AdFlowSource.AutomaticAdFlowSource -> { segmentApplied = false }
            else -> {}
        }
    }

    override fun accept(data: ManifestDTO) {
        val items = data.toInAppPurchases()
        // Records only whether any manifest item should surface; the ads themselves are read from
        // the asset manager when evaluate runs.
        hasReadyAd = items.any { it.shouldSurface }
    }
}
