/*
 * Tracks a segment-control state for the ad flow and hands it out as Capabilities. handleStart,
 * fetchState and handleEnd rewrite the shared segmentState under the mutex on ioDispatcher,
 * judging readiness from the reward store. computeSegmentState reads segmentState without the lock
 * and applies offline or pending-purchase conditions to a copy only. Manual sources never change
 * the state. For a connected device with a ready ad, an automatic flow goes from NOT_READY at
 * start to APPLIED on fetch and EXECUTED at end.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class SegmentControlledAd(
    private val networkMonitor: NetworkMonitor,
    private val advertisingProvider: () -> RewardStore?,
    private val hasUnityInGamePendingPurchase: () -> Boolean,
    private val ioDispatcher: CoroutineDispatcher,
) : ValueProvider<Capabilities>,
    CapabilitiesCacheUpdater,
    SessionEventHandler {

    /**
     * Serialises the read-modify-write of segmentState in the three flow handlers;
     * computeSegmentState reads without taking it.
     */
    private val mutex: Mutex = Mutex()
    /**
     * Value before any flow has run: no surfaced ads in the manifest and NOT_NEEDED.
     */
    private var segmentState: Capabilities = Capabilities(
        manifestHadSurfaceAds = false,
        segmentControlState = SegmentControlState.NOT_NEEDED,
    )

    /**
     * Being offline is checked before a pending in-game purchase. Either way the stored state is
     * untouched and only the returned copy changes, e.g. a stored APPLIED read while offline comes
     * back as NOT_NEEDED.
     */
    fun computeSegmentState(): Capabilities = when {
        !this@SegmentControlledAd.networkMonitor.state.isConnected -> this.segmentState.copy(segmentControlState = SegmentControlState.NOT_NEEDED)
        this@SegmentControlledAd.hasUnityInGamePendingPurchase() -> this.segmentState.copy(segmentControlState = SegmentControlState.NOT_NEEDED_IAP_PENDING)
        else -> this.segmentState.copy()
    }

    override suspend fun handleStart(source: AdFlowSource) {
        if (source is AdFlowSource.ManualAdFlowSource) return

        withContext(this.ioDispatcher) {
            // While offline, the previous state is kept rather than recomputed.
            if (!this@SegmentControlledAd.networkMonitor.state.isConnected) return@withContext
            this@SegmentControlledAd.mutex.withLock {
                // At start, even a ready segment-controlled ad only marks NOT_READY; APPLIED is
                // set later by fetchState.
                this@SegmentControlledAd.segmentState = when (evaluateAdReadiness()) {
                    AdReady.SEGMENT_CONTROLLED, AdReady.NOT_READY -> this@SegmentControlledAd.segmentState.copy(
                        segmentControlState = SegmentControlState.NOT_READY,
                    )

                    // No reward store, or nothing to surface: EXECUTED if the manifest had surface
                    // ads, otherwise NOT_NEEDED.
                    AdReady.NO -> this@SegmentControlledAd.segmentState.copy(
                        segmentControlState = if (this@SegmentControlledAd.segmentState.manifestHadSurfaceAds) {
                            SegmentControlState.EXECUTED
                        } else {
                            SegmentControlState.NOT_NEEDED
                        },
                    )
                }
            }
        }
    }

    /**
     * Trigger sources get the current state without re-evaluating readiness. Other non-manual
     * sources re-evaluate under the lock, then return the overlaid copy, so a connected device
     * with a ready ad and no pending purchase gets APPLIED.
     */
    override suspend fun fetchState(source: AdFlowSource): Capabilities? = when (source) {
        is AdFlowSource.ManualAdFlowSource -> null

        is AdFlowSource.TriggerAdFlowSource -> this@SegmentControlledAd.computeSegmentState()

        else -> withContext(this@SegmentControlledAd.ioDispatcher) {
            if (!this@SegmentControlledAd.networkMonitor.state.isConnected) return@withContext this@SegmentControlledAd.computeSegmentState()

            this@SegmentControlledAd.mutex.withLock {
                this@SegmentControlledAd.segmentState = when (evaluateAdReadiness()) {
                    AdReady.SEGMENT_CONTROLLED -> this@SegmentControlledAd.segmentState.copy(segmentControlState = SegmentControlState.APPLIED)
                    AdReady.NOT_READY -> this@SegmentControlledAd.segmentState.copy(segmentControlState = SegmentControlState.NOT_READY)

                    AdReady.NO -> this@SegmentControlledAd.segmentState.copy(
                        segmentControlState = if (this@SegmentControlledAd.segmentState.manifestHadSurfaceAds) {
                            SegmentControlState.EXECUTED
                        } else {
                            SegmentControlState.NOT_NEEDED
                        },
                    )
                }
            }

            // Applies the offline and pending-purchase checks to the freshly stored state before
            // returning it.
            this@SegmentControlledAd.computeSegmentState()
        }
    }

    override suspend fun handleEnd(source: AdFlowSource) {
        // Only automatic flows close out the state: APPLIED becomes EXECUTED, and any other value
        // resets to NOT_NEEDED.
        if (source !is AdFlowSource.AutomaticAdFlowSource) return
        withContext(this.ioDispatcher) {
            if (!this@SegmentControlledAd.networkMonitor.state.isConnected) return@withContext
            this@SegmentControlledAd.mutex.withLock {
                this@SegmentControlledAd.segmentState = this@SegmentControlledAd.segmentState.copy(
                    segmentControlState = if (this@SegmentControlledAd.segmentState.segmentControlState == SegmentControlState.APPLIED) {
                        SegmentControlState.EXECUTED
                    } else {
                        SegmentControlState.NOT_NEEDED
                    },
                )
            }
        }
    }

    override fun handleAdData(data: ManifestDto) {
        // Constructs the PurchaseStateUpdater on ioDispatcher with this object as its cache
        // updater, and returns without waiting for it.
        CoroutineScope(this.ioDispatcher).launch {
            PurchaseStateUpdater(capabilitiesCacheUpdater = this@SegmentControlledAd, adData = data)
        }
    }

    private enum class AdReady { NO, SEGMENT_CONTROLLED, NOT_READY }

    // Among the surfaceable ads: one is ready to show, some exist but none is ready, or there are none.
    private fun evaluateAdReadiness(): AdReady {
        val advertising = this.advertisingProvider() ?: return AdReady.NO
        val hasSurfaceAds = advertising.claimedRewards.any { it.shouldSurface }
        // An ad counts as ready only if it is surfaced, has a type and a path asset, and has
        // either no in-app purchase or one that is a ProductWithOffers. A surfaced ad lacking any
        // of these yields NOT_READY instead.
        val isSegmentControlled = advertising.claimedRewards.any {
            it.shouldSurface && it.type != null && it.asset is Asset.Path &&
                (it.inAppPurchase == null || it.inAppPurchase is ProductWithOffers)
        }
        return when {
            isSegmentControlled -> AdReady.SEGMENT_CONTROLLED
            hasSurfaceAds -> AdReady.NOT_READY
            else -> AdReady.NO
        }
    }
}
