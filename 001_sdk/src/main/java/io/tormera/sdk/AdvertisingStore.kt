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
    private val database: AdvertisingDatabase<StorableAdvertising>,
    private val cache: AdCache,
    private val cacheUpdater: CacheUpdater,
    private val logger: io.tormera.sdk.Logger,
    private val ioDispatcher: CoroutineDispatcher
) : ItemRepository {

    override fun getItems(): List<AdData> {
        // The cache returns null when nothing has been loaded, so callers get an empty list
        // instead.
        return cache.getItems() ?: emptyList()
    }

    override fun getPending(): List<AdData> {
        return cache.filterItems { it.isPending }
    }

    /**
     * Any item that is not pending counts as expired, whatever its other fields hold.
     */
    override fun getExpired(): List<AdData> {
        return cache.filterItems { !it.isPending }
    }

    /**
     * Some fields are renamed for storage: price becomes skip, rating becomes prompt, and adResult
     * becomes inAppPurchase. clearAll maps each one back.
     */
    override suspend fun insertItems(items: List<AdData>) {
        val storableAdvertisings = items.map { ad ->
            StorableAdvertising(
                id = ad.id,
                adTypeName = when (ad.resourceType) {
                    // Type 0 is stored as an empty name. On reload, a name that matches none of
                    // the listed type ids comes back as 0.
                    0 -> ""
                    else -> AdTypeNames.resourceTypeName(ad.resourceType)
                },
                name = ad.name,
                version = ad.version,
                creative = ad.creative.let { StorableAdSource(it.format, it.url, it.checksum) },
                metrics = ad.metrics.let { metricsValue ->
                    Config(
                        ratio = metricsValue.ratio,
                        skip = metricsValue.price?.let { StorableAdSkip(it.countdown, it.delay) },
                        prompt = metricsValue.rating?.let { StorableAdPrompt(it.playback, it.dismiss) },
                        isEnabled = metricsValue.isEnabled
                    )
                },
                auction = ad.auction.let { StorableAdAuction(it.bidCpi, it.bidCpm, it.platform) },
                inAppPurchase = when (val adResult = ad.adResult) {
                    is AdResult.LoadedState -> StorableInAppPurchase(
                        productId = adResult.productId,
                        type = adResult.type,
                        iconUrl = adResult.iconUrl,
                        state = ProductLoadState.LOADED,
                        name = adResult.name,
                        description = adResult.description,
                        offers = adResult.offers,
                        webShopUrl = adResult.webShopUrl,
                        gameProductId = adResult.gameProductId,
                        externalId = adResult.externalId,
                        productName = adResult.productName,
                        productDescription = adResult.productDescription
                    )
                    is AdResult.NotLoadedState -> StorableInAppPurchase(
                        productId = adResult.productId,
                        type = adResult.type,
                        iconUrl = adResult.iconUrl,
                        state = ProductLoadState.NOT_LOADED,
                        webShopUrl = adResult.webShopUrl,
                        gameProductId = adResult.gameProductId,
                        externalId = adResult.externalId,
                        productName = adResult.productName,
                        productDescription = adResult.productDescription
                    )
                    is AdResult.BillingConnectionErrorState -> StorableInAppPurchase(
                        productId = adResult.productId,
                        type = adResult.type,
                        iconUrl = adResult.iconUrl,
                        state = ProductLoadState.INVALID_BILLING_CONNECTION_ERROR,
                        errorCode = adResult.errorCode,
                        errorMessage = adResult.errorMessage,
                        webShopUrl = adResult.webShopUrl,
                        gameProductId = adResult.gameProductId,
                        externalId = adResult.externalId,
                        productName = adResult.productName,
                        productDescription = adResult.productDescription
                    )
                    is AdResult.BillingInternalErrorState -> StorableInAppPurchase(
                        productId = adResult.productId,
                        type = adResult.type,
                        iconUrl = adResult.iconUrl,
                        state = ProductLoadState.INVALID_BILLING_INTERNAL_ERROR,
                        errorCode = adResult.errorCode,
                        errorMessage = adResult.errorMessage,
                        webShopUrl = adResult.webShopUrl,
                        gameProductId = adResult.gameProductId,
                        externalId = adResult.externalId,
                        productName = adResult.productName,
                        productDescription = adResult.productDescription
                    )
                    is AdResult.MissingProductDetailsErrorState -> StorableInAppPurchase(
                        productId = adResult.productId,
                        type = adResult.type,
                        iconUrl = adResult.iconUrl,
                        state = ProductLoadState.INVALID_MISSING_PRODUCT_DETAILS_ERROR,
                        errorCode = adResult.errorCode,
                        errorMessage = adResult.errorMessage,
                        webShopUrl = adResult.webShopUrl,
                        gameProductId = adResult.gameProductId,
                        externalId = adResult.externalId,
                        productName = adResult.productName,
                        productDescription = adResult.productDescription
                    )
                    is AdResult.FailedState -> StorableInAppPurchase(
                        productId = adResult.productId,
                        type = adResult.type,
                        iconUrl = adResult.iconUrl,
                        state = ProductLoadState.INVALID,
                        webShopUrl = adResult.webShopUrl,
                        gameProductId = adResult.gameProductId,
                        externalId = adResult.externalId,
                        productName = adResult.productName,
                        productDescription = adResult.productDescription
                    )
                },
                consent = AdData.ConsentState.toAsset(ad.consent),
                label = ad.label,
                isPending = ad.isPending,
                isCached = ad.isCached,
                tag = ad.tag,
                endscreenConsent = ad.endscreenConsent?.let { AdData.ConsentState.toAsset(it) }
            )
        }

        // The database is written first. If saving throws, the cache updater is not called, so the
        // cache does not receive ads that failed to save.
        database.saveAndNotify(*storableAdvertisings.toTypedArray())
        cacheUpdater.onItemsLoaded(items)
    }

    override suspend fun deleteItems(items: List<AdData>) {
        // Only the ids reach the database, but the cache updater still receives the full items.
        database.processInChunks(items.map { it.id })
        cacheUpdater.onItemsLoaded(items)
    }

    override suspend fun clearAll() {
        // This only reads the database. Every stored row is rebuilt into AdData and handed to the
        // cache updater.
        val storedAdvertisings = database.loadAll()
        val reconstructedAdDatas = storedAdvertisings.mapNotNull { storedAdvertising ->
            val creative = storedAdvertising.creative
            val metrics = storedAdvertising.metrics
            val auction = storedAdvertising.auction
            val purchase = storedAdvertising.inAppPurchase
            val consent = storedAdvertising.consent
            // A row missing any nested part is skipped instead of failing the whole reload. A null
            // endscreenConsent is allowed and stays null.
            if (creative == null || metrics == null || auction == null || consent == null || purchase == null) return@mapNotNull null
            AdData(
                id = storedAdvertising.id,
                // Resolve the stored type name back to its id; 0 when none matches
                resourceType = InstallSourceUtils.resourceTypeIds(2).firstOrNull { adTypeId ->
                    AdTypeNames.resourceTypeName(adTypeId) == storedAdvertising.adTypeName
                } ?: 0,
                name = storedAdvertising.name,
                version = storedAdvertising.version,
                creative = Creative(
                    format = creative.format,
                    url = creative.url,
                    checksum = creative.checksum
                ),
                metrics = Metrics(
                    price = metrics.skip?.let {
                        // Stored skip maps back to price, and prompt maps back to rating.
                        Metrics.MetricsPrice(it.countdown, it.delay)
                    },
                    rating = metrics.prompt?.let {
                        Metrics.MetricsRating(it.playback, it.dismiss)
                    },
                    ratio = metrics.ratio,
                    isEnabled = metrics.isEnabled
                ),
                auction = AdvertisingAuction(
                    bidCpi = auction.bidCpi,
                    bidCpm = auction.bidCpm,
                    platform = auction.platform
                ),
                adResult = when (purchase.state!!) {
                    // A null state, or a null required field such as productId, type, name, offers
                    // or errorCode, throws NullPointerException. The exception escapes mapNotNull,
                    // so the cache updater then receives nothing.
                    ProductLoadState.LOADED -> AdResult.LoadedState(
                        productId = purchase.productId!!,
                        type = purchase.type!!,
                        iconUrl = purchase.iconUrl,
                        webShopUrl = purchase.webShopUrl,
                        name = purchase.name!!,
                        description = purchase.description,
                        offers = purchase.offers!!,
                        gameProductId = purchase.gameProductId,
                        externalId = purchase.externalId,
                        productName = purchase.productName,
                        productDescription = purchase.productDescription
                    )
                    ProductLoadState.NOT_LOADED -> AdResult.NotLoadedState(
                        productId = purchase.productId!!,
                        type = purchase.type!!,
                        iconUrl = purchase.iconUrl,
                        webShopUrl = purchase.webShopUrl,
                        gameProductId = purchase.gameProductId,
                        externalId = purchase.externalId,
                        productName = purchase.productName,
                        productDescription = purchase.productDescription
                    )
                    // The three error states require errorCode, while errorMessage may be null.
                    ProductLoadState.INVALID_BILLING_CONNECTION_ERROR -> AdResult.BillingConnectionErrorState(
                        productId = purchase.productId!!,
                        type = purchase.type!!,
                        iconUrl = purchase.iconUrl,
                        webShopUrl = purchase.webShopUrl,
                        errorCode = purchase.errorCode!!,
                        errorMessage = purchase.errorMessage,
                        gameProductId = purchase.gameProductId,
                        externalId = purchase.externalId,
                        productName = purchase.productName,
                        productDescription = purchase.productDescription
                    )
                    ProductLoadState.INVALID_BILLING_INTERNAL_ERROR -> AdResult.BillingInternalErrorState(
                        productId = purchase.productId!!,
                        type = purchase.type!!,
                        iconUrl = purchase.iconUrl,
                        webShopUrl = purchase.webShopUrl,
                        errorCode = purchase.errorCode!!,
                        errorMessage = purchase.errorMessage,
                        gameProductId = purchase.gameProductId,
                        externalId = purchase.externalId,
                        productName = purchase.productName,
                        productDescription = purchase.productDescription
                    )
                    ProductLoadState.INVALID_MISSING_PRODUCT_DETAILS_ERROR -> AdResult.MissingProductDetailsErrorState(
                        productId = purchase.productId!!,
                        type = purchase.type!!,
                        iconUrl = purchase.iconUrl,
                        webShopUrl = purchase.webShopUrl,
                        errorCode = purchase.errorCode!!,
                        errorMessage = purchase.errorMessage,
                        gameProductId = purchase.gameProductId,
                        externalId = purchase.externalId,
                        productName = purchase.productName,
                        productDescription = purchase.productDescription
                    )
                    // No error code or message is stored for this state, so both are always null
                    // after reload.
                    ProductLoadState.INVALID -> AdResult.FailedState(
                        productId = purchase.productId!!,
                        type = purchase.type!!,
                        iconUrl = purchase.iconUrl,
                        webShopUrl = purchase.webShopUrl,
                        errorCode = null,
                        errorMessage = null,
                        gameProductId = purchase.gameProductId,
                        externalId = purchase.externalId,
                        productName = purchase.productName,
                        productDescription = purchase.productDescription
                    )
                },
                label = storedAdvertising.label,
                isPending = storedAdvertising.isPending,
                isCached = storedAdvertising.isCached,
                tag = storedAdvertising.tag,
                consent = when {
                    // A consent that is not none but has no id is treated as none.
                    consent.isNone -> AdData.ConsentState.ConsentNone
                    else -> consent.id?.let {
                        AdData.ConsentState.ConsentId(it)
                    } ?: AdData.ConsentState.ConsentNone
                },
                endscreenConsent = storedAdvertising.endscreenConsent?.let { asset ->
                    when {
                        asset.isNone -> AdData.ConsentState.ConsentNone
                        else -> asset.id?.let {
                            AdData.ConsentState.ConsentId(it)
                        } ?: AdData.ConsentState.ConsentNone
                    }
                }
            )
        }
        cacheUpdater.onItemsLoaded(reconstructedAdDatas)
    }

    /**
     * The cache is cleared synchronously, so reads return empty before the database wipe finishes.
     */
    override operator fun invoke() {
        cacheUpdater.clear()
        // The database clear runs in a new scope on ioDispatcher and is not awaited. invoke
        // returns before the clear completes, and any failure there does not reach the caller.
        CoroutineScope(ioDispatcher).launch {
            database.clear()
        }
    }
}
