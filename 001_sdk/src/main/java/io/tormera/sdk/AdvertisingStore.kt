package io.tormera.sdk

import io.tormera.sdk.internal.storage.database.StorableAdvertising
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps ads in the database and mirrors them in the cache. Every read below comes from the cache
 * only and never touches the database.
 */
internal class AdvertisingStore(
    private val database: AdvertisingDao,
    private val cache: FilterableItemProvider,
    private val cacheUpdater: BatchSink,
    private val logger: io.tormera.sdk.Logger,
    private val ioDispatcher: CoroutineDispatcher
) : AssetManager {

    override fun getRewards(): List<Advertising> {
        // The cache returns null when nothing has been loaded, so callers get an empty list
        // instead.
        return cache.get() ?: emptyList()
    }

    override fun getPendingRewards(): List<Advertising> {
        return cache.filter { it.isOutdated }
    }

    /**
     * Any item that is not outdated counts as current, whatever its other fields hold.
     */
    override fun getClaimedRewards(): List<Advertising> {
        return cache.filter { !it.isOutdated }
    }

    /**
     * Nested parts are flattened into the stored columns; clearRewards maps each one back.
     */
    override suspend fun saveRewards(list: List<Advertising>) {
        val storableAdvertisings = list.map { ad ->
            StorableAdvertising(
                id = ad.id,
                // A missing type is stored as an empty name. On reload, a name that matches none
                // of the types comes back as null.
                type = ad.type?.name ?: "",
                contentType = ad.contentType,
                duration = ad.duration,
                source = ad.source.let { StorableAdSource(it.high, it.med, it.low) },
                tracker = ad.tracker.let {
                    StorableAdTracker(
                        it.impression.toTypedArray(), it.rewardClick.toTypedArray(),
                        it.rewardImpression.toTypedArray(), it.skip.toTypedArray(),
                        it.adReward.toTypedArray(), it.videoStart.toTypedArray(),
                        it.video1stQuartile.toTypedArray(), it.videoMidpoint.toTypedArray(),
                        it.video3rdQuartile.toTypedArray(), it.videoEnd.toTypedArray()
                    )
                },
                config = ad.config.let { configValue ->
                    StorableAdConfig(
                        cpi = configValue.cpi,
                        skip = configValue.skip?.let { StorableAdSkip(it.countdown, it.delay) },
                        prompt = configValue.prompt?.let { StorableAdPrompt(it.playback, it.dismiss) },
                        audioMuted = configValue.audioMuted
                    )
                },
                auction = ad.auction.let { StorableAdAuction(it.bidCpi, it.bidCpm, it.platform) },
                targetApp = ad.targetApp?.let { StorableTargetApp(it.storeId, it.iconUrl, it.storeName) },
                inAppPurchase = ad.inAppPurchase?.let { toStorable(it) },
                asset = toStorable(ad.asset),
                campaignId = ad.campaignId,
                isOutdated = ad.isOutdated,
                shouldSurface = ad.shouldSurface,
                htmlOverlayUrl = ad.htmlOverlayUrl,
                htmlOverlay = ad.htmlOverlay?.let { toStorable(it) }
            )
        }

        // The database is written first. If saving throws, the cache is not updated, so the
        // cache does not receive ads that failed to save.
        database.publishAsync(storableAdvertisings.toTypedArray())
        cacheUpdater.accept(list)
    }

    override suspend fun removeRewards(list: List<Advertising>) {
        // Only the ids reach the database, but the cache updater still receives the full items.
        database.sendInChunks(list.map { it.id })
        cacheUpdater.removeItems(list)
    }

    override suspend fun clearRewards() {
        // This only reads the database. Every stored row is rebuilt into an Advertising and
        // handed to the cache.
        val storedAdvertisings = database.loadAll().orEmpty()
        val reconstructedAds = storedAdvertisings.mapNotNull { storedAdvertising ->
            val source = storedAdvertising.source
            val tracker = storedAdvertising.tracker
            val config = storedAdvertising.config
            val auction = storedAdvertising.auction
            val asset = storedAdvertising.asset
            // A row missing any nested part is skipped instead of failing the whole reload. A null
            // purchase, target app or HTML overlay is allowed and stays null.
            if (source == null || tracker == null || config == null || auction == null || asset == null) return@mapNotNull null
            Advertising(
                id = storedAdvertising.id,
                // Resolve the stored type name back to its type; null when none matches
                type = Advertising.AdType.values().firstOrNull { it.name == storedAdvertising.type },
                contentType = storedAdvertising.contentType,
                duration = storedAdvertising.duration,
                source = AdvertisingSource(high = source.high, med = source.med, low = source.low),
                tracker = AdvertisingTracker(
                    tracker.impressionUrls.toMutableList(), tracker.rewardClickUrls.toMutableList(),
                    tracker.rewardImpressionUrls.toMutableList(), tracker.skipUrls.toMutableList(),
                    tracker.adRewardUrls.toMutableList(), tracker.videoStartUrls.toMutableList(),
                    tracker.video1stQuartileUrls.toMutableList(), tracker.videoMidpointUrls.toMutableList(),
                    tracker.video3rdQuartileUrls.toMutableList(), tracker.videoEndUrls.toMutableList()
                ),
                config = AdvertisingConfig(
                    cpi = config.cpi,
                    skip = config.skip?.let { AdvertisingConfig.Skip(it.countdown, it.delay) },
                    prompt = config.prompt?.let { AdvertisingConfig.Prompt(it.playback, it.dismiss) },
                    audioMuted = config.audioMuted
                ),
                auction = AdvertisingAuction(
                    bidCpi = auction.bidCpi,
                    bidCpm = auction.bidCpm,
                    platform = auction.platform
                ),
                targetApp = storedAdvertising.targetApp?.let { app ->
                    app.storeId?.let { TargetApp(it, app.storeName.orEmpty(), app.iconUrl) }
                },
                inAppPurchase = storedAdvertising.inAppPurchase?.let { purchase ->
                    // A null state, or a null required field such as productId, type, name or
                    // offers, throws NullPointerException. The exception escapes mapNotNull, so the
                    // cache then receives nothing.
                    when (purchase.state!!) {
                        ProductStatus.LOADED -> PurchaseProduct.ProductWithOffers(
                            purchase.productId!!, purchase.type!!, purchase.iconUrl,
                            purchase.name!!, purchase.description, purchase.offers!!
                        )
                        ProductStatus.NOT_LOADED -> PurchaseProduct.BasicProduct(
                            purchase.productId!!, purchase.type!!, purchase.iconUrl
                        )
                        // The three error states carry errorCode and errorMessage.
                        ProductStatus.INVALID_BILLING_CONNECTION_ERROR -> PurchaseProduct.ConsumableProduct(
                            purchase.productId!!, purchase.type!!, purchase.iconUrl,
                            purchase.errorCode!!, purchase.errorMessage
                        )
                        ProductStatus.INVALID_BILLING_INTERNAL_ERROR -> PurchaseProduct.NonConsumableProduct(
                            purchase.productId!!, purchase.type!!, purchase.iconUrl,
                            purchase.errorCode!!, purchase.errorMessage
                        )
                        ProductStatus.INVALID_MISSING_PRODUCT_DETAILS_ERROR -> PurchaseProduct.SubscriptionProduct(
                            purchase.productId!!, purchase.type!!, purchase.iconUrl,
                            purchase.errorCode!!, purchase.errorMessage
                        )
                        // No error code or message is stored for this state, so both are always
                        // null after reload.
                        ProductStatus.INVALID -> PurchaseProduct.PricedProduct(
                            purchase.productId!!, purchase.type!!, purchase.iconUrl, null, null
                        )
                    }
                },
                campaignId = storedAdvertising.campaignId,
                isOutdated = storedAdvertising.isOutdated,
                shouldSurface = storedAdvertising.shouldSurface,
                asset = fromStorable(asset),
                htmlOverlayUrl = storedAdvertising.htmlOverlayUrl,
                htmlOverlay = storedAdvertising.htmlOverlay?.let { fromStorable(it) }
            )
        }
        cacheUpdater.accept(reconstructedAds)
    }

    /**
     * The cache is cleared synchronously, so reads return empty before the database wipe finishes.
     */
    override fun stop() {
        cacheUpdater.flush()
        // The database clear runs in a new scope on ioDispatcher and is not awaited. stop
        // returns before the clear completes, and any failure there does not reach the caller.
        CoroutineScope(ioDispatcher).launch {
            database.flush()
        }
    }

    // The label of a product is its icon URL. The error variants keep errorCode and errorMessage
    // in their discount fields.
    private fun toStorable(product: PurchaseProduct): StorableInAppPurchase = when (product) {
        is PurchaseProduct.ProductWithOffers -> StorableInAppPurchase(
            product.productId, product.type, product.label, ProductStatus.LOADED,
            name = product.name, description = product.subtitle, offers = product.offers
        )
        is PurchaseProduct.BasicProduct -> StorableInAppPurchase(
            product.productId, product.type, product.label, ProductStatus.NOT_LOADED
        )
        is PurchaseProduct.ConsumableProduct -> StorableInAppPurchase(
            product.productId, product.type, product.label, ProductStatus.INVALID_BILLING_CONNECTION_ERROR,
            errorCode = product.discountPercent, errorMessage = product.discountLabel
        )
        is PurchaseProduct.NonConsumableProduct -> StorableInAppPurchase(
            product.productId, product.type, product.label, ProductStatus.INVALID_BILLING_INTERNAL_ERROR,
            errorCode = product.discountPercent, errorMessage = product.discountLabel
        )
        is PurchaseProduct.SubscriptionProduct -> StorableInAppPurchase(
            product.productId, product.type, product.label, ProductStatus.INVALID_MISSING_PRODUCT_DETAILS_ERROR,
            errorCode = product.discountPercent, errorMessage = product.discountLabel
        )
        is PurchaseProduct.PricedProduct -> StorableInAppPurchase(
            product.productId, product.type, product.label, ProductStatus.INVALID
        )
    }

    // Only a loaded asset keeps its path. An empty or failed asset is stored as missing, so it is
    // fetched again after a reload.
    private fun toStorable(asset: Advertising.Asset): StorableAdAsset = when (asset) {
        is Advertising.Asset.Path -> StorableAdAsset(isMissing = false, assetPath = asset.assetPath)
        else -> StorableAdAsset(isMissing = true)
    }

    private fun fromStorable(asset: StorableAdAsset): Advertising.Asset = when {
        // A stored asset that is not missing but has no path is treated as empty.
        asset.isMissing -> Advertising.Asset.Empty
        else -> asset.assetPath?.let { Advertising.Asset.Path(it) } ?: Advertising.Asset.Empty
    }
}
