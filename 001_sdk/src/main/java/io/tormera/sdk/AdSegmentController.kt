package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

class AdSegmentController(
    private val networkMonitor: NetworkMonitor,
    private val advertisingProvider: () -> ItemRepository?,
    private val hasUnityInGamePendingPurchase: () -> Boolean,
    ioDispatcher: CoroutineDispatcher,
) : Provider, SegmentStateProvider, SegmentEventsListener {

    @Volatile private var segmentApplied = false
    @Volatile private var hasReadyAd = false

    private val readyAds: List<AdData>
        get() {
            // A null repository yields no ready ads, so evaluation falls through to the
            // manifest-based branches.
            val state = advertisingProvider()?.expired ?: return emptyList()
            return state.filter { it.ready }
        }

    private fun buildResult(
        readyAdsExist: Boolean,
        segmentState: SegmentControlState,
        segmentReason: SegmentControlReason? = null
    ) = CapabilitiesSnapshot(
        hasReadyAds = readyAdsExist,
        segmentation = segmentState,
        segmentReason = null
    )

    fun evaluate(): CapabilitiesSnapshot {
        // Read once so every branch reports the same value even if applyData changes it meanwhile.
        val readyAdsExist = hasReadyAd

        // Order matters: not needed, then pending purchase, then already applied all win before
        // any ad is inspected.
        if (!networkMonitor.currentState().needsSegmentControl) {
            return buildResult(readyAdsExist, SegmentControlState.NOT_NEEDED)
        }

        if (hasUnityInGamePendingPurchase()) {
            return buildResult(readyAdsExist, SegmentControlState.NOT_NEEDED_IAP_PENDING)
        }
        if (segmentApplied) {
            return buildResult(readyAdsExist, SegmentControlState.APPLIED)
        }

        val ready = readyAds

        val segState: CapabilitiesSnapshot
        when {
            // Any ready ad awaiting a show opportunity wins; the other reasons come only from the
            // first ready ad.
            ready.any { isAwaitingShowOpportunity(it) } ->
                segState = CapabilitiesSnapshot(readyAdsExist, SegmentControlState.NOT_READY, SegmentControlReason.AWAITING_SHOW_OPPORTUNITY)
            ready.isNotEmpty() -> {
                val uinfo = ready.first()
                val reason = when {
                    uinfo.consent is AdData.ConsentState.ConsentNone -> SegmentControlReason.ASSET_LOADING
                    uinfo.consent is AdData.ConsentState.LoadFailed -> SegmentControlReason.ASSET_LOAD_FAILED
                    uinfo.result is AdResult.NotLoadedState -> SegmentControlReason.NEW_ADS_NOT_YET_FINISHED_LOADING
                    uinfo.result is AdResult.BillingConnectionErrorState -> SegmentControlReason.BILLING_CONNECTION_ERROR
                    uinfo.result is AdResult.BillingInternalErrorState -> SegmentControlReason.BILLING_INTERNAL_ERROR
                    uinfo.result is AdResult.MissingProductDetailsErrorState -> SegmentControlReason.PRODUCT_DATA_FOR_TYPE_MISSING
                    else -> SegmentControlReason.IAP_INVALID
                }
                segState = CapabilitiesSnapshot(readyAdsExist, SegmentControlState.NOT_READY, reason)
            }
            // Reached only when the manifest reported a ready ad but the repository currently
            // holds none.
            readyAdsExist ->
                segState = buildResult(readyAdsExist, SegmentControlState.EXECUTED)
            else ->
                segState = buildResult(readyAdsExist, SegmentControlState.NOT_NEEDED)
        }

        return segState
    }

    override suspend fun fetchSession(event: AdEvent): CapabilitiesSnapshot? =
        when (event) {
            is AdEvent.Untracked -> null
            is AdEvent.ShowOpportunity -> {
                val ads = readyAds
                // Makes the following evaluate report APPLIED; saveSession clears the flag for the
                // next ShowOpportunity.
                if (ads.any { isAwaitingShowOpportunity(it) }) {
                    segmentApplied = true
                }
                evaluate()
            }
            else -> evaluate()
        }

    override suspend fun saveSession(event: AdEvent) {
        when (event) {
            is AdEvent.ShowOpportunity -> { segmentApplied = false }
            else -> {}
        }
    }

    override fun applyData(data: Any) {
        val response = data as ManifestDTO
        val items = TimeSyncMapper.toModels(response)
        // Replaced on each manifest, so it reflects only the latest response.
        hasReadyAd = items.any { it.ready }
    }
}
