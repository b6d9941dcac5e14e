/*
 * Keeps the SDK's ad data in step with a remotely fetched manifest: it fetches the manifest,
 * applies it to caches and storage, loads ad assets and reports each outcome as an analytics
 * event. initialise either fetches and applies before returning, when no fully applied manifest is
 * stored, or loads assets for the stored manifest and then fetches a newer one on a background
 * coroutine. applyManifest saves the manifest as pending before loading assets and as applied only
 * after they load. Fetch failures and data-sync failures are tracked as separate events and then
 * rethrown.
 */
package io.tormera.sdk

import android.content.Context
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.net.MalformedURLException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Every collaborator is passed in; ioDispatcher runs only the background fetch in initialise, and
 * onManifestApplied is called at the end of each applyManifest that gets that far.
 */
class ManifestSyncer(
    private val context: Context,
    private val service: ManifestService,
    private val repository: Repository,
    private val generalStorageCache: GeneralStorageCache,
    private val manifestStorage: ManifestStorage,
    private val manifestCacheUpdater: ManifestCacheUpdater,
    private val capabilitiesCacheUpdater: CapabilitiesCacheUpdater,
    private val bannerStorage: BannerStorage,
    private val adAssetCacheCleaner: AdAssetCacheCleaner,
    private val purchaseClient: PurchaseClient,
    private val activePurchasesCache: ActivePurchasesCache,
    private val appSheet: AppSheet,
    private val assetLoader: AssetLoader,
    private val dataLoader: DataLoader,
    private val monotonicClock: TimeTracker,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher,
    private val onManifestApplied: () -> Unit,
) {
    // Lets the first applied manifest flush the event tracker even when its hash is unchanged.
    private val initialApplyDone = AtomicBoolean(false)

    /**
     * The first path returns early, with updateAds run once in its finally block; on the
     * stored-manifest path updateAds is called only from the background coroutine, so it may run
     * after initialise returns.
     */
    suspend fun initialise(updateAds: () -> Unit) {
        logger.i("Initialising SDK")

        // Purchases are refreshed first so that the purchased_products sent with fetch events
        // reflect the current state.
        activePurchasesCache.refresh(purchaseClient)

        val trigger = SyncTrigger.SYNCHRONOUS_INITIALIZATION
        val storedManifest = manifestStorage.load()
        val previousManifest = storedManifest?.manifest
        // A stored manifest is only reused once it has been fully applied.
        val appliedManifest = if (previousManifest == null || storedManifest?.isApplied == false) {
            null
        } else {
            previousManifest
        }
        val fetchTimer = Stopwatch()
        val syncTimer = Stopwatch()

        // previousManifest is still passed on when the stored copy was pending, so applyManifest
        // compares hashes and ads-enabled flags against it even though it is not reused.
        if (appliedManifest == null) {
            try {
                fetchTimer.startedAt = System.currentTimeMillis()
                val manifest = fetchManifest(trigger, fetchTimer)
                syncTimer.startedAt = System.currentTimeMillis()
                applyManifest(previousManifest, manifest, trigger, syncTimer)
            } catch (e: ManifestFetchException) {
                val purchasedProducts = activePurchasesCache.purchasedProducts()
                trackFetchFailed(trigger, e, fetchTimer, purchasedProducts)
                throw e
            } catch (e: Exception) {
                trackDataSyncFailed(trigger, e, syncTimer)
                throw e
            } finally {
                updateAds()
            }
            return
        }

        // Ads flagged outdated by an earlier sync are deleted, with their cached assets, before
        // the stored manifest's assets are loaded.
        refreshBanners()

        // The error is held rather than thrown so the background fetch below still starts; it is
        // rethrown once that coroutine has been launched.
        val initialSyncError = try {
            syncTimer.startedAt = System.currentTimeMillis()
            loadAssets(appliedManifest)
            logSyncSummary(trigger, syncTimer)
            null
        } catch (e: Exception) {
            logger.d("initialise - update ads error = " + e.message)
            trackDataSyncFailed(trigger, e, syncTimer)
            e
        }

        // The stored manifest is in use; a fresh one is fetched in the background.
        CoroutineScope(ioDispatcher).launch {
            try {
                fetchTimer.startedAt = System.currentTimeMillis()
                val manifest = fetchManifest(trigger, fetchTimer)
                val applyTimer = Stopwatch()
                applyTimer.startedAt = System.currentTimeMillis()
                applyManifest(appliedManifest, manifest, trigger, applyTimer)
            } catch (e: Exception) {
                logger.d("Background manifest sync failed: ${e.message}")
            } finally {
                updateAds()
            }
        }

        // "SDK is initialised" is logged only when the stored-manifest asset load succeeded.
        initialSyncError?.let { throw it } ?: run {
            logger.i("SDK is initialised")
        }
    }

    /**
     * Unlike initialise, the stored manifest is used as the previous one whether or not it was
     * applied, and a failing storage load is tracked as a data-sync failure.
     */
    suspend fun syncManifest(trigger: SyncTrigger) {
        logger.d("Synchronising manifest, trigger: $trigger")

        activePurchasesCache.refresh(purchaseClient)

        val fetchTimer = Stopwatch()
        val syncTimer = Stopwatch()
        try {
            val previousManifest = manifestStorage.load()?.manifest
            fetchTimer.startedAt = System.currentTimeMillis()
            val manifest = fetchManifest(trigger, fetchTimer)
            syncTimer.startedAt = System.currentTimeMillis()
            applyManifest(previousManifest, manifest, trigger, syncTimer)
        } catch (e: ManifestFetchException) {
            val purchasedProducts = activePurchasesCache.purchasedProducts()
            trackFetchFailed(trigger, e, fetchTimer, purchasedProducts)
            throw e
        } catch (e: Exception) {
            trackDataSyncFailed(trigger, e, syncTimer)
            throw e
        }
    }

    /**
     * Every exception from the service call or the 204 handling is converted into a
     * ManifestFetchException; the success event is tracked outside the try, so a failure while
     * tracking is not converted.
     */
    suspend fun fetchManifest(
        trigger: SyncTrigger,
        currentTime: Stopwatch,
    ): Manifest {
        monotonicClock.reset()

        val manifest = try {
            val result = service.fetchManifest(context)
            // 204 means there is no content for this app, so stored ads are cleared.
            if (result.statusCode == 204) {
                refreshPurchases()
            }
            result.manifest
        } catch (e: Exception) {
            throw toFetchException(e)
        }

        // A null set of purchased products is sent as an empty list.
        val purchasedProducts = activePurchasesCache.purchasedProducts()
        repository.eventTracker.track(
            AnalyticsEvent(
                "manifest_fetch_success",
                mapOf(
                    "trigger" to trigger.value,
                    "wall_time" to currentTime.elapsed().toString(),
                ),
                mapOf("purchased_products" to (purchasedProducts?.toList() ?: emptyList())),
            ),
        )
        return manifest
    }

    /**
     * For example, an HttpStatus error with detail "409" becomes API_KEY_MISMATCH and one with
     * "500" becomes UNACCEPTABLE_STATUS_CODE; anything unmatched is reported as
     * INTERNAL_NETWORK_ERROR with its message.
     */
    private fun toFetchException(e: Exception): ManifestFetchException = when (e) {
        is MalformedURLException ->
            ManifestFetchException(ManifestFetchException.Reason.MALFORMED_URL, e.message)
        is NetworkException -> when (e) {
            is NetworkException.Connection ->
                ManifestFetchException(ManifestFetchException.Reason.INTERNAL_NETWORK_ERROR, e.detail)
            is NetworkException.Serialization ->
                ManifestFetchException(ManifestFetchException.Reason.RESPONSE_SERIALIZATION, e.detail)
            is NetworkException.HttpStatus ->
                ManifestFetchException(
                    if (e.detail == "409") {
                        ManifestFetchException.Reason.API_KEY_MISMATCH
                    } else {
                        ManifestFetchException.Reason.UNACCEPTABLE_STATUS_CODE
                    },
                    e.detail,
                )
        }
        else -> ManifestFetchException(ManifestFetchException.Reason.INTERNAL_NETWORK_ERROR, e.message)
    }

    suspend fun applyManifest(
        previousManifest: Manifest?,
        currentManifest: Manifest,
        trigger: SyncTrigger,
        currentTime: Stopwatch,
    ) {
        logger.d("Applying manifest")

        // A missing adsEnabled counts as false, so a previous true and a current null clears the
        // stored ads.
        val adsWereEnabled = previousManifest?.config?.adsEnabled ?: false
        val adsEnabled = currentManifest.config.adsEnabled ?: false
        if (adsWereEnabled && !adsEnabled) {
            refreshPurchases()
        }

        // The pending save comes before asset loading; if loadAssets throws, saveApplied is never
        // reached, and the next initialise fetches synchronously instead of reusing this manifest.
        manifestCacheUpdater.update(currentManifest)
        manifestStorage.savePending(currentManifest)
        handleManifestChange(previousManifest, currentManifest)
        loadAssets(currentManifest)

        // The manifest cache is updated again after asset loading, alongside the capabilities
        // cache.
        manifestCacheUpdater.update(currentManifest)
        capabilitiesCacheUpdater.update(currentManifest)
        manifestStorage.saveApplied(currentManifest)

        bannerStorage.reset()
        logSyncSummary(trigger, currentTime)
        // A failing callback is only logged, so it does not turn a completed sync into a tracked
        // failure.
        try {
            onManifestApplied()
        } catch (e: Exception) {
            logger.d("onManifestApplied failed: ${e.message}")
        }
    }

    suspend fun handleManifestChange(
        previousManifest: Manifest?,
        currentManifest: Manifest,
    ) {
        // With no previous manifest the hash compares against null, which counts as a change
        // unless the current hash is also null.
        val changed = previousManifest?.config?.hash != currentManifest.config.hash
        // compareAndSet runs even when the hash changed, so the first apply always consumes the
        // flag; a first apply with an unchanged hash still flushes.
        val firstApply = initialApplyDone.compareAndSet(false, true)
        if (!changed && !firstApply) {
            logger.i("Manifest hash has not changed")
            return
        }

        try {
            repository.eventTracker.flush()
        } catch (e: Exception) {
            logger.d("Failed to flush events: ${e.message}")
        }
    }

    /**
     * An empty ad list skips loading but still marks every stored ad outdated. Otherwise at least
     * one asset must load: with three ads and none loaded it throws, while one of three is enough
     * to continue.
     */
    suspend fun loadAssets(manifest: Manifest) {
        val manifestAds = manifest.toAdList().toMutableList()
        logger.d("Manifest ads: ${manifestAds.joinToString { it.id }}")
        val storedAds = repository.adStorage.getAll()
        logger.d("Stored ads: ${storedAds.joinToString { it.id }}")

        if (manifestAds.isEmpty()) {
            markNewAssets(storedAds, manifestAds)
            return
        }

        val assets = assetLoader.load(manifestAds)
        if (assets.none { it.assetState is Ad.AssetState.Loaded }) {
            throw DataSyncException(
                DataSyncException.Reason.ASSETS_FAILED_TO_LOAD,
                "No assets loaded",
            )
        }
        val loadedAds = dataLoader.load(assets)
        appSheet.prepare(manifestAds)
        repository.adStorage.save(loadedAds)
        // storedAds was read before the save, so the outdated check runs against the ads stored
        // before this manifest.
        markNewAssets(storedAds, manifestAds)
    }

    /**
     * Ads are matched by id only, and the stored Ad objects are mutated in place before just the
     * outdated ones are saved.
     */
    suspend fun markNewAssets(
        oldAssets: List<Ad>,
        newAssets: List<Ad>,
    ) {
        // Stored ads that the manifest no longer lists are flagged as outdated.
        val outdated = oldAssets.filter { stored ->
            newAssets.none { it.id == stored.id }
        }
        logger.d("Outdated ads: ${outdated.joinToString { it.id }}")
        if (outdated.isEmpty()) return

        for (it in outdated) it.isOutdated = true
        repository.adStorage.save(outdated)
    }

    suspend fun refreshPurchases() {
        // Ads are read before clearing so their cached assets can still be cleaned afterwards.
        val ads = repository.adStorage.getAll()

        logger.d("Clearing ads: ${ads.joinToString { it.id }}")

        repository.clearAds()
        adAssetCacheCleaner.cleanAll()
        adAssetCacheCleaner.clean(ads)
    }

    suspend fun refreshBanners() {
        val outdatedAds = repository.adStorage.getOutdated()

        logger.d("Removing outdated ads: ${outdatedAds.joinToString { it.id }}")

        if (outdatedAds.isEmpty()) return

        repository.adStorage.delete(outdatedAds)
        adAssetCacheCleaner.clean(outdatedAds)
    }

    suspend fun logSyncSummary(
        trigger: SyncTrigger,
        currentTime: Stopwatch,
    ) {
        // Stores the current time as the last manifest change and keeps the previous one.
        val currentWallTimeMs = System.currentTimeMillis()
        // The read, replace and save of lastManifestChange run under the cache's lock, so callers
        // that use the same lock do not interleave.
        val prevEpochMs = synchronized(generalStorageCache.lock) {
            val previous = generalStorageCache.lastManifestChange.value
            generalStorageCache.lastManifestChange.value = currentWallTimeMs
            generalStorageCache.storage.save(generalStorageCache.lastManifestChange)
            previous
        }

        // With no previous value the delta is 0; if the previous change was 1000 ms earlier it is
        // 1000.
        val deltaTimeMs = currentWallTimeMs - (prevEpochMs ?: currentWallTimeMs)
        // Only non-outdated ads are reported, as three lists that line up by index, with a missing
        // campaign sent as "unknown".
        val currentAds = repository.adStorage.getNonOutdated()
        repository.eventTracker.track(
            AnalyticsEvent(
                "manifest_data_sync_success",
                mapOf(
                    "trigger" to trigger.value,
                    "time_since_last_change" to deltaTimeMs.toString(),
                    "wall_time" to currentTime.elapsed().toString(),
                ),
                mapOf(
                    "ads" to currentAds.map { it.id },
                    "asset_states" to currentAds.map {
                        if (it.assetState is Ad.AssetState.Loaded) "loaded" else "failed"
                    },
                    "ad_campaigns" to currentAds.map { it.campaign ?: "unknown" },
                ),
            ),
        )
    }

    private fun trackDataSyncFailed(
        trigger: SyncTrigger,
        error: Exception,
        timer: Stopwatch,
    ) {
        // The reason and detailed message come from converting the error to a DataSyncException.
        val syncError = error.toDataSyncException()
        repository.eventTracker.track(
            AnalyticsEvent(
                "manifest_data_sync_failed",
                mapOf(
                    "trigger" to trigger.value,
                    "reason" to syncError.reason.value,
                    "detailed_reason" to syncError.message,
                    "wall_time" to timer.elapsed().toString(),
                ),
            ),
        )
    }

    /**
     * Like the success event, it sends the purchased products, with a null set sent as an empty
     * list.
     */
    private fun trackFetchFailed(
        trigger: SyncTrigger,
        error: ManifestFetchException,
        timer: Stopwatch,
        purchasedProducts: Set<String>?,
    ) {
        repository.eventTracker.track(
            AnalyticsEvent(
                "manifest_fetch_failed",
                mapOf(
                    "trigger" to trigger.value,
                    "reason" to error.reason.value,
                    "detailed_reason" to error.message,
                    "wall_time" to timer.elapsed().toString(),
                ),
                mapOf("purchased_products" to (purchasedProducts?.toList() ?: emptyList())),
            ),
        )
    }
}
