/*
 * Keeps the SDK's stored manifest and ad rewards in step with the server and reports each outcome
 * as an analytics event. The initialise method either fetches and applies a manifest before
 * returning, or loads assets from the stored manifest and then fetches a fresh one in a background
 * coroutine. The syncManifest method always fetches and applies. A fetch goes through
 * fetchManifest, which turns request failures into SdkException. Applying goes through
 * applyManifest, which writes the manifest to caches and session storage, refreshes sessions and
 * loads assets. Each phase is timed with ElapsedTimer for the events' wall_time, and
 * syncInProgress is shared state for the whole instance.
 */
package io.tormera.sdk

import android.content.Context
import java.net.MalformedURLException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AdSyncManager(
    private val context: Context,
    private val service: ManifestRepository,
    private val repository: AdRepository,
    private val generalStorageCache: LockedStore,
    private val manifestStorage: SessionStore,
    private val manifestCacheUpdater: DataListener,
    private val capabilitiesCacheUpdater: SegmentStateProvider,
    private val bannerStorage: BannerStorage,
    private val adAssetCacheCleaner: EventBatchSaver,
    private val purchaseClient: BillingManager2,
    private val activePurchasesCache: StorageOperations,
    private val appSheet: AdScreenHost,
    private val assetLoader: ListTransformer,
    private val dataLoader: DataLoader,
    private val monotonicClock: TimeTracker,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher,
    private val onManifestApplied: () -> Unit,
    private val onUserContextSent: (UserContext?) -> Unit,
) {
    /**
     * Set to true by the first refreshAds call and never reset, so only that first apply clears
     * analytics sessions when eventsPriority is unchanged.
     */
    private val syncInProgress = AtomicBoolean(false)
    /**
     * onComplete runs exactly once per call: in the fetch path when that path ends, and in the
     * stored-manifest path only when the background refresh ends. In the stored-manifest path it
     * can run after this method has already returned or thrown.
     */
    suspend fun initialise(onComplete: () -> Unit) {
        activePurchasesCache.saveAdvertising(purchaseClient)
        val trigger = SyncTrigger.SYNCHRONOUS_INITIALIZATION

        val session = manifestStorage.getSession()
        val storedManifest = session?.manifest
        // The stored manifest is reused unless its ads are explicitly marked as not applied
        val openedManifest = storedManifest?.takeIf { session?.adsApplied != false }
        val apiTimer = ElapsedTimer()
        val transformTimer = ElapsedTimer()

        // Taken when there is no session, no stored manifest, or adsApplied is false.
        // storedManifest is still passed on as the old manifest, so the test-mode and
        // eventsPriority comparisons in applyManifest see it.
        if (openedManifest == null) {
            try {
                // Each timer is started just before its phase, so wall_time in an event covers
                // only the fetch or only the apply step.
                apiTimer.startTimeMillis = System.currentTimeMillis()
                val newManifest = fetchManifest(trigger, apiTimer)

                transformTimer.startTimeMillis = System.currentTimeMillis()
                applyManifest(storedManifest, newManifest, trigger, transformTimer)
            } catch (e: SdkException) {
                val purchasedProducts = activePurchasesCache.getStoredIds()?.let { it -> it.toList() }
                    ?: emptyList<String>()
                repository.analytics.trackEventWithData(
                    AnalyticsEvent(
                        name = "manifest_fetch_failed",
                        payload = mapOf(
                            "trigger" to trigger.value,
                            "reason" to e.type.key,
                            "detailed_reason" to e.message,
                            "wall_time" to apiTimer.elapsedMillis().toString(),
                        ),
                        stringListPayload = mapOf(
                            "purchased_products" to purchasedProducts,
                        )
                    )
                )
                // The finally block calls onComplete before this exception reaches the caller.
                throw e
            } catch (e: Exception) {
                val sdkError = e.toSdkError()
                repository.analytics.trackEventWithData(
                    AnalyticsEvent(
                        name = "manifest_data_sync_failed", payload = mapOf(
                            "trigger" to trigger.value,
                            "reason" to sdkError.type.key,
                            "detailed_reason" to sdkError.message,
                            "wall_time" to transformTimer.elapsedMillis().toString(),
                        )
                    )
                )
                throw e
            } finally {
                onComplete()
            }
            // This return means the fetch path never starts the background refresh below.
            return
        }

        // Pending rewards are removed before the stored manifest's assets are loaded.
        cleanInactiveAds()
        // The failure is held rather than thrown so that the background refresh is still launched.
        // It is rethrown at the end of the method.
        var error: Exception? = null
        try {
            transformTimer.startTimeMillis = System.currentTimeMillis()
            loadAssets(openedManifest)
            reportManifestSyncSuccess(trigger, transformTimer)
        } catch (e: Exception) {
            val sdkError = e.toSdkError()
            repository.analytics.trackEventWithData(
                AnalyticsEvent(
                    name = "manifest_data_sync_failed", payload = mapOf(
                        "trigger" to trigger.value,
                        "reason" to sdkError.type.key,
                        "detailed_reason" to sdkError.message,
                        "wall_time" to transformTimer.elapsedMillis().toString(),
                    )
                )
            )
            error = e
        }

        // The stored manifest is in use; a fresh one is fetched in the background either way
        CoroutineScope(ioDispatcher).launch {
            // A fresh transform timer is created here, but apiTimer is shared with the enclosing
            // call and restarted at the next line.
            val asyncTransformTimer = ElapsedTimer()
            val asynchronousTrigger = SyncTrigger.ASYNCHRONOUS_INITIALIZATION
            // Failures here are only reported and are never rethrown, so the caller learns of
            // completion only through onComplete.
            try {
                apiTimer.startTimeMillis = System.currentTimeMillis()
                val newManifest = fetchManifest(asynchronousTrigger, apiTimer)
                asyncTransformTimer.startTimeMillis = System.currentTimeMillis()
                // openedManifest serves as the old manifest, so leaving test mode or a changed
                // eventsPriority is detected against what was loaded above.
                applyManifest(openedManifest, newManifest, asynchronousTrigger, asyncTransformTimer)
            } catch (e: SdkException) {
                val purchasedProducts =
                    activePurchasesCache.getStoredIds()?.let { it -> it.toList() }
                        ?: emptyList<String>()
                repository.analytics.trackEventWithData(
                    AnalyticsEvent(
                        name = "manifest_fetch_failed",
                        payload = mapOf(
                            "trigger" to asynchronousTrigger.value,
                            "reason" to e.type.key,
                            "detailed_reason" to e.message,
                            "wall_time" to apiTimer.elapsedMillis().toString()
                        ),
                        stringListPayload = mapOf(
                            "purchased_products" to purchasedProducts,
                        )
                    )
                )
            } catch (e: Exception) {
                val sdkError = e.toSdkError()
                repository.analytics.trackEventWithData(
                    AnalyticsEvent(
                        name = "manifest_data_sync_failed", payload = mapOf(
                            "trigger" to asynchronousTrigger.value,
                            "reason" to sdkError.type.key,
                            "detailed_reason" to sdkError.message,
                            "wall_time" to asyncTransformTimer.elapsedMillis().toString(),
                        )
                    )
                )
            } finally {
                // Runs whether or not the refresh succeeded, independently of any error rethrown
                // by the enclosing call.
                onComplete()
            }
        }

        // Thrown after the launch, so the background refresh keeps running on its own scope even
        // though this call fails.
        if (error != null) {
            throw error
        }
    }

    /**
     * Unlike initialise, this method ignores adsApplied, always fetches, and rethrows every
     * failure after reporting it.
     */
    suspend fun syncManifest(trigger: SyncTrigger) {
        activePurchasesCache.saveAdvertising(purchaseClient)

        val apiTimer = ElapsedTimer()
        val transformTimer = ElapsedTimer()

        try {
            val oldManifest = manifestStorage.getSession()?.manifest
            apiTimer.startTimeMillis = System.currentTimeMillis()
            val newManifest = fetchManifest(trigger, apiTimer)
            transformTimer.startTimeMillis = System.currentTimeMillis()
            applyManifest(oldManifest, newManifest, trigger, transformTimer)
        } catch (e: SdkException) {
            val purchasedProducts = activePurchasesCache.getStoredIds()?.let { it -> it.toList() }
                ?: emptyList<String>()
            repository.analytics.trackEventWithData(
                AnalyticsEvent(
                    name = "manifest_fetch_failed",
                    payload = mapOf(
                        "trigger" to trigger.value,
                        "reason" to e.type.key,
                        "detailed_reason" to e.message,
                        "wall_time" to apiTimer.elapsedMillis().toString(),
                    ),
                    stringListPayload = mapOf(
                        "purchased_products" to purchasedProducts,
                    )
                )
            )
            throw e
        } catch (e: Exception) {
            val sdkError = e.toSdkError()
            repository.analytics.trackEventWithData(
                AnalyticsEvent(
                    name = "manifest_data_sync_failed", payload = mapOf(
                        "trigger" to trigger.value,
                        "reason" to sdkError.type.key,
                        "detailed_reason" to sdkError.message,
                        "wall_time" to transformTimer.elapsedMillis().toString(),
                    )
                )
            )
            throw e
        }
    }

    /**
     * Returns the server manifest and emits manifest_fetch_success only when the request and the
     * steps after it succeed. The success event's wall_time also includes the callback and any
     * asset cleanup.
     */
    private suspend fun fetchManifest(trigger: SyncTrigger, timer: ElapsedTimer): ManifestDTO {
        monotonicClock.reset()
        val result: ManifestResponse
        try {
            result = service.fetchManifest(context)
            // Invoked before the status check, so it also runs for a 204 response. A throw from it
            // is mapped to an SdkException like any other failure.
            onUserContextSent(result.userContext)
            // On a 204 response every stored reward and its cached assets are cleared, yet
            // result.manifest is still returned and applied.
            if (result.responseCode == 204) {
                cleanAdAssets()
            }
        } catch (e: Exception) {
            // Every request failure becomes an SdkException, so callers' first catch
            // covers them all. An HTTP status message of "409" maps to API_KEY_MISMATCH. A failure
            // in cleanAdAssets above is inside this try too and is reported the same way.
            throw when (e) {
                is MalformedURLException -> SdkException(
                    SdkException.ErrorType.MALFORMED_URL,
                    e.message,
                )

                is AdException -> when (e) {
                    is AdException.GenericAdException -> SdkException(
                        SdkException.ErrorType.INTERNAL_NETWORK_ERROR,
                        e.message,
                    )

                    is AdException.ReasonAdException -> SdkException(
                        SdkException.ErrorType.RESPONSE_SERIALIZATION,
                        e.message,
                    )

                    is AdException.CodeAdException -> SdkException(
                        if (e.message == "409")
                            SdkException.ErrorType.API_KEY_MISMATCH
                        else
                            SdkException.ErrorType.UNACCEPTABLE_STATUS_CODE,
                        e.message,
                    )
                }

                else -> SdkException(
                    SdkException.ErrorType.INTERNAL_NETWORK_ERROR,
                    e.message,
                )
            }
        }

        val purchasedProducts = activePurchasesCache.getStoredIds()?.let { it -> it.toList() }
            ?: emptyList<String>()
        repository.analytics.trackEventWithData(
            AnalyticsEvent(
                name = "manifest_fetch_success", payload = mapOf(
                    "trigger" to trigger.value,
                    "wall_time" to timer.elapsedMillis().toString(),
                ),
                stringListPayload = mapOf("purchased_products" to purchasedProducts)
            )
        )

        return result.manifest
    }

    /**
     * The order of steps matters. If loadAssets throws, the later caching, startSession,
     * bannerStorage.clear and success reporting are all skipped, and the exception propagates to
     * the caller's generic catch.
     */
    private suspend fun applyManifest(
        oldManifest: ManifestDTO?,
        newManifest: ManifestDTO,
        trigger: SyncTrigger,
        timer: ElapsedTimer,
    ) {
        // A missing meta or a null flag counts as off. Only a switch from on to off clears the
        // existing assets.
        val wasTestModeEnabled = oldManifest?.meta?.testModeEnabled == true
        val isTestModeEnabled = newManifest.meta.testModeEnabled == true

        if (wasTestModeEnabled && !isTestModeEnabled)
            cleanAdAssets()

        manifestCacheUpdater.accept(newManifest)
        // endSession receives the new manifest before the assets load, and startSession follows
        // only after they load successfully.
        manifestStorage.endSession(newManifest)

        refreshAds(oldManifest, newManifest)

        loadAssets(newManifest)

        // The manifest cache is fed again after the assets load, alongside the capabilities cache.
        manifestCacheUpdater.accept(newManifest)
        capabilitiesCacheUpdater.accept(newManifest)

        manifestStorage.startSession(newManifest)

        bannerStorage.clear()

        reportManifestSyncSuccess(trigger, timer)

        // A throwing callback is swallowed so that an already applied and reported manifest is not
        // reported as failed.
        try {
            onManifestApplied()
        } catch (_: Exception) {
        }
    }

    /**
     * With no old manifest, eventsChanged is true unless the new eventsPriority is also null. A
     * failure in clearSessions is ignored.
     */
    private suspend fun refreshAds(oldManifest: ManifestDTO?, newManifest: ManifestDTO) {
        val eventsChanged =
            oldManifest?.meta?.eventsPriority != newManifest.meta.eventsPriority
        val isFirstSync = syncInProgress.compareAndSet(false, true)

        val shouldRefresh = eventsChanged || isFirstSync
        if (shouldRefresh) {
            try {
                repository.analytics.clearSessions()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * An empty manifest skips the transform and only marks every previously loaded reward as
     * outdated. A non-empty manifest must yield at least one asset of type Path, or
     * ASSETS_FAILED_TO_LOAD is thrown. For example, if 3 assets are transformed and only 1 is a
     * Path, loading proceeds.
     */
    private suspend fun loadAssets(manifest: ManifestDTO) {
        val newAssets = manifest.toInAppPurchases().toMutableList()
        val newAssetsIds = newAssets.joinToString { it.id }

        val loadedAssets = repository.session.getRewards()
        val loadedAssetsIds = loadedAssets.joinToString { it.id }

        if (newAssets.isEmpty()) {
            downloadNewAssets(loadedAssets, newAssets)

            return
        }

        val assets = assetLoader.transform(newAssets)
        if (assets.none { it.asset is Advertising.Asset.Path }) {
            throw SdkError(SdkError.Type.ASSETS_FAILED_TO_LOAD, "No assets loaded")
        }

        // The processed data is saved as the session's rewards before outdated rewards are marked.
        val data = dataLoader.process(assets)

        appSheet.addItems(newAssets)

        repository.session.saveRewards(data)

        downloadNewAssets(loadedAssets, newAssets)
    }

    /**
     * Compares new list of assets to the previously loaded and if one or more were removed, marks
     * them as outdated.
     *
     * @param previouslyLoaded: List<Advertising> containing previously loaded rewards
     * @param syncedAssets: Current list of retrieved rewards from the API
     */
    private suspend fun downloadNewAssets(
        previouslyLoaded: List<Advertising>,
        syncedAssets: List<Advertising>,
    ) {
        // Matching is by id only. For example, previously loaded rewards a, b and c against synced
        // rewards b and d mark a and c as outdated.
        val outdated = previouslyLoaded.filter { previous ->
            syncedAssets.none { current -> previous.id == current.id }
        }

        val outdatedAssetIds = outdated.joinToString { it.id }
        if (outdated.isEmpty()) return

        outdated.forEach { it.isOutdated = true }

        // Only the outdated rewards are passed to saveRewards, with their isOutdated flag set to
        // true.
        repository.session.saveRewards(outdated)
    }

    /**
     * Rewards are read before the session is stopped, so the same list can be passed to saveEvents
     * after the flush.
     */
    private suspend fun cleanAdAssets() {
        val rewards = repository.session.getRewards()
        val assetIds = rewards.joinToString { it.id }

        repository.session.stop()

        adAssetCacheCleaner.flush()
        adAssetCacheCleaner.saveEvents(rewards)
    }

    /**
     * Does nothing when there are no pending rewards. Otherwise the pending rewards are removed
     * from the session and passed to the cleaner.
     */
    private suspend fun cleanInactiveAds() {
        val pendingRewards = repository.session.getPendingRewards()
        val pendingAssetsIds = pendingRewards.joinToString { it.id }

        if (pendingRewards.isEmpty()) return

        repository.session.removeRewards(pendingRewards)
        adAssetCacheCleaner.saveEvents(pendingRewards)
    }

    /**
     * The stored last-success timestamp is swapped under the store's lock, and the whole cache is
     * persisted inside that lock. With no earlier timestamp, time_since_last_change is 0. For
     * example, a previous value of 1000 and a current time of 61000 give 60000.
     */
    private fun reportManifestSyncSuccess(trigger: SyncTrigger, timer: ElapsedTimer) {
        val newTimestamp = System.currentTimeMillis()
        val lastSync = synchronized(generalStorageCache.lock) {
            val cache = generalStorageCache.cache.timestampSinceLastSuccessfulManifestDataSync
            generalStorageCache.cache.timestampSinceLastSuccessfulManifestDataSync = newTimestamp

            generalStorageCache.storage.setGeneral(generalStorageCache.cache)

            cache
        }
        val sinceLastChange = newTimestamp - (lastSync ?: newTimestamp)

        val claimedRewards = repository.session.getClaimedRewards()
        val claimedRewardsIds = claimedRewards.map { it.id }
        // The ids, states and campaign ids lists are built from the same claimedRewards list, so
        // they line up index by index. A reward with no Path asset is reported as failed, and a
        // missing campaign id is reported as unknown.
        val claimedRewardsStates = claimedRewards.map {
            if (it.asset is Advertising.Asset.Path) "loaded" else "failed"
        }
        val claimedRewardsCampaignIds = claimedRewards.map { it.campaignId ?: "unknown" }

        repository.analytics.trackEventWithData(
            AnalyticsEvent(
                name = "manifest_data_sync_success", payload = mapOf(
                    "trigger" to trigger.value,
                    "time_since_last_change" to sinceLastChange.toString(),
                    "wall_time" to timer.elapsedMillis().toString()
                ), stringListPayload = mapOf(
                    "ads" to claimedRewardsIds,
                    "asset_states" to claimedRewardsStates,
                    "ad_campaigns" to claimedRewardsCampaignIds
                )
            )
        )
    }
}
