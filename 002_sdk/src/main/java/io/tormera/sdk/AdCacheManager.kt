package io.tormera.sdk

/**
 * Keeps the cached ad assets and images in line with the stored ads and rewards.
 *
 * Images that are no longer referenced by a stored ad or an unredeemed reward are removed,
 * and asset ids that are only used by outdated ads are discarded.
 *
 * @property assetCache                    Cache of ad assets.
 * @property imageCache                    Cache of image files.
 * @property adRepository                  Source of the stored ads.
 * @property rewardRepository              Source of the stored rewards.
 * @property appSheetRepository            Store whose asset ids are discarded in [flush].
 * @property logger                        Logger instance.
 */
internal class AdCacheManager(
    private val assetCache: RemoteStorage,
    private val imageCache: ImageLoader,
    private val adRepository: AssetManager,
    private val rewardRepository: PendingItemStore,
    private val appSheetRepository: EventBuffer,
    private val logger: Logger,
) : EventBatchSaver {

    /**
     * Caches the assets of the given ads and removes the cached images of these ads
     * that are no longer referenced.
     *
     * @param assets List of [Advertising] objects whose assets are cached.
     */
    override suspend fun saveEvents(assets: List<Advertising>) {
        val assetAdIds = assets.map { it.id }

        // Each ad keeps its assets in a directory named by its id.
        assetAdIds.forEach { assetCache.delete(it) }

        // Duplicate image ids are dropped so each image is checked once.
        val imageAdIds = assets.collectIconUrls().distinct()

        cleanImageCache(imageAdIds)
    }

    /**
     * Removes the cached images of the given rewards that are no longer referenced
     * by any stored ad or unredeemed reward.
     *
     * @param rewards List of reward objects whose images are checked.
     */
    override suspend fun saveMetrics(rewards: List<Reward>) {
        val adIds = rewards.mapNotNull { it.advertising.resolveAdId() }

        // With no resolvable ad ids, the repository lookups are skipped entirely.
        if (adIds.isNotEmpty()) {
            cleanImageCache(adIds)
        }
    }

    /**
     * Discards the asset ids that are used only by outdated ads.
     *
     * Does nothing while [appSheetRepository] holds no entries.
     */
    override suspend fun flush() {
        // An empty store has nothing to discard, so the ad scan is skipped.
        if (appSheetRepository.size() <= 0) {
            return
        }

        val adStates = adRepository.rewards
        val outdatedAdStates = adStates.filter { it.isOutdated }
        val activeAdStates = adStates.filterNot { it.isOutdated }

        val outdatedAssetsIds = outdatedAdStates.collectAssetIds().toSet()
        val activeAssetsIds = activeAdStates.collectAssetIds().toSet()

        // Ids still used by an active ad survive, e.g. outdated {a, b} minus active {b, c}
        // discards only {a}.
        val assetsIdsToClear = outdatedAssetsIds - activeAssetsIds

        appSheetRepository.discard(assetsIdsToClear.toList())
    }

    private suspend fun cleanImageCache(adIds: List<String>) {
        val ads = adRepository.rewards

        // Redeemed rewards no longer protect their images from deletion.
        val rewards = rewardRepository.loadFiltered(false).orEmpty()

        val activeImageIds = ads.collectIconUrls().toSet()
        val activeRewardImageIds = rewards.mapNotNull { it.advertising.resolveAdId() }

        // An id is deleted only when neither a stored ad nor an unredeemed reward references it.
        val imagesIdsToClear = adIds
            .filterNot { imageId ->
                imageId in activeRewardImageIds || imageId in activeImageIds
            }

        imagesIdsToClear.forEach { imageCache.removeImage(it) }
    }

    /**
     * Extracts the target app store ids of the ads, skipping ads without one.
     */
    private fun List<Advertising>.collectAssetIds(): List<String> {
        // Ads without a target app contribute no id.
        return mapNotNull { adState -> adState.targetApp?.storeId }
    }

    /**
     * Extracts the image ids of the ads, skipping ads without one.
     */
    private fun List<Advertising>.collectIconUrls(): List<String> {
        return mapNotNull { adState -> adState.resolveAdId() }
    }
}
