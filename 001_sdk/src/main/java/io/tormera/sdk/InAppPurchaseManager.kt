/*
 * Connects to the platform billing client, loads product details and turns purchase results and
 * purchase history into analytics events and purchase reports. connect builds the client and
 * installs one state callback; each later successful connection runs that callback, which
 * refreshes product details when due, starts pending-purchase processing and syncs past purchases.
 * A purchase flow hands its result back through pendingResult, and onPurchasesUpdated completes
 * that deferred with the first purchase's result. currentProduct, currentRequest and isRestoring
 * are read when results arrive to fill in the event flags and the purchase report. syncPurchases
 * runs under a mutex and waits for the manifest to load before it queries history.
 */
package io.tormera.sdk

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import io.tormera.sdk.AnalyticEventMeta.PurchaseEvents.PurchaseAnalyticData
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Handles product loading, purchase results and the syncing of past purchases.
 */
internal class InAppPurchaseManager(
    context: Context,
    breathMonitor: BreathMonitor,
    private val manifestCache: SessionDataStore,
    private val purchaseObserver: PurchaseObserver,
    private val billingConfigCache: BillingConfigCache,
    private val activePurchasesCache: StorageOperations,
    val cache: ProductCache,
    private val analytics: AdSession,
    val logger: Logger,
    val ioDispatcher: CoroutineDispatcher
) : BillingPurchasesListener, ListTransformer2, Stoppable {
    /**
     * Owns the client and the connection state; this manager is passed in as its purchases
     * listener, so purchase updates arrive in onPurchasesUpdated.
     */
    val billingConnection = BillingManager2(
        context,
        breathMonitor,
        this,
        analytics,
        AdLogger(LogTags.tagFor(BillingConnectionState::class.java)))

    /**
     * Shares the product cache and connection; its lastRefreshTime is read and written by the
     * connect callback to decide when to refresh.
     */
    val productDetailsFetcher = ProductDetailsRepository(
        cache,
        billingConnection,
        AdLogger(LogTags.tagFor(ProductDetailsFetcher::class.java)))

    /**
     * Confirms purchases and processes pending ones, using the same connection and cache as the
     * rest of this class.
     */
    private val purchaseUpdater = BillingManager(
        cache,
        billingConnection,
        analytics,
        this,
        ioDispatcher,
        AdLogger(LogTags.tagFor(BillingManager::class.java)))

    /**
     * Deferred for the purchase flow in progress, completed by onPurchasesUpdated; getAndSet(null)
     * there means each deferred is taken and completed at most once, even if updates arrive twice.
     */
    val pendingResult = AtomicReference<CompletableDeferred<MonetizationResult>?>(null)
    /**
     * Read when a purchase result arrives: it picks which pending list a non-purchased purchase
     * goes to and sets the during_ad flag of events.
     */
    val isRestoring = AtomicBoolean(false)
    /**
     * When set, it receives the events from trackEvent instead of analytics.
     */
    var eventListener: ((AnalyticsEvent) -> Unit)? = null

    /**
     * Captured at the start of onPurchasesUpdated so the product type and id used for that result
     * stay fixed even if a new flow changes this field meanwhile.
     */
    @Volatile
    var currentProduct: ProductItem? = null
    @Volatile
    var currentRequest: AdProductIds? = null

    /**
     * True until connect finishes its first attempt; while true, the connect callback skips the
     * config and active-purchase load because connect does it itself right after the connection.
     */
    private val isActive = AtomicBoolean(true)

    /**
     * Refreshes only the active consumable purchases through the billing connection.
     */
    override fun stop() {
        activePurchasesCache.refreshActive(billingConnection, ProductType2.CONSUMABLE)
    }

    /**
     * Handle of the manifest-loaded listener; kept so only one listener is registered and it can
     * be removed once the manifest is loaded.
     */
    private var retryHandle: Subscription? = null

    /**
     * Serializes syncPurchases, so a reconnect and a manifest-loaded retry never run a sync at the
     * same time.
     */
    private val connectionMutex = Mutex()

    /**
     * Creates the billing client, waits for the connection and loads the billing config
     * and the active purchases once connected.
     */
    suspend fun connect() {
        // Runs for each connection event; only ON_CONNECTED does anything, and on every such event
        // it refreshes details when due, starts pending-purchase processing and syncs history.
        val onStateChanged: suspend (BillingConnectionEvent) -> Unit = { event ->
            if (event.status == BillingConnectionStatus.ON_CONNECTED) {
                // Once connect has cleared isActive, each new connection reloads the billing
                // config and the active purchases here.
                if (!isActive.get()) {
                    billingConfigCache.refresh(billingConnection)
                    activePurchasesCache.loadActive(billingConnection)
                }

                // Product details are refreshed when first connected, when products are requested
                // or when the last refresh is at least 20 minutes old
                val fetcher = productDetailsFetcher
                // A negative time means details were never refreshed, so the first connection
                // always refreshes and stamps the time.
                val shouldRefresh = if (fetcher.lastRefreshTime < 0L) {
                    fetcher.lastRefreshTime = System.currentTimeMillis()
                    true
                } else if (cache.get().nonFetchedPurchaseProducts.values.any { it.isNotEmpty() }) {
                    fetcher.lastRefreshTime = System.currentTimeMillis()
                    true
                } else if (System.currentTimeMillis() - fetcher.lastRefreshTime < 1200000) {
                    false
                } else {
                    fetcher.lastRefreshTime = System.currentTimeMillis()
                    true
                }
                if (shouldRefresh) {
                    fetcher.refresh()
                }

                // Launched in its own scope and not awaited, so the history sync below starts
                // without waiting for pending purchases.
                CoroutineScope(ioDispatcher).launch {
                    purchaseUpdater.processPendingPurchases()
                }

                // Runs on every connection; syncPurchases itself decides whether to skip.
                syncPurchases()
            }
        }

        // The connection object is the client's purchase listener, and pending purchases are
        // enabled for one-time products.
        val client = BillingClient.newBuilder(billingConnection.context)
            .setListener(billingConnection)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        // Older billing libraries still offer the purchase history query
        billingConnection.historySource = try {
            // Looks up the method by reflection; finding it selects the legacy history source, and
            // NoSuchMethodException selects the newer one.
            client.javaClass.getMethod(
                "queryPurchaseHistoryAsync",
                String::class.java,
                Class.forName("com.android.billingclient.api.PurchaseHistoryResponseListener"))
            LegacyHistorySource(client, AdLogger(LegacyHistorySource::class.simpleName!!))
        } catch (e: NoSuchMethodException) {
            PurchasesHistorySource(client, AdLogger(LogTags.tagFor(PurchasesHistorySource::class.java)))
        }
        // Client, history source and reconnect subscription are all set before awaiting, so the
        // first connection event finds them ready.
        billingConnection.client = client
        // The reconnect listener runs the same callback, so later connections go through the
        // checks above.
        billingConnection.breathSubscription =
            billingConnection.breathMonitor.subscribe(BillingReconnectListener(billingConnection, onStateChanged))

        // Waits for the first connection result and passes the callback along for the connection's
        // use.
        val event = billingConnection.awaitConnection(onStateChanged)
        // On failure, isActive is still cleared, so a later successful reconnect loads config and
        // active purchases through the callback instead.
        if (event.status != BillingConnectionStatus.ON_CONNECTED) {
            isActive.set(false)
            return
        }

        billingConfigCache.refresh(billingConnection)
        activePurchasesCache.loadActive(billingConnection)
        // Cleared only after the first load, so the callback's load above starts with later
        // connections.
        isActive.set(false)
    }

    /**
     * Acknowledges, or acknowledges and consumes, a purchase the game confirms (TormeraAds.confirmPurchase).
     */
    suspend fun processInAppPurchase(product: TormeraPurchasedProduct) {
        // Passes the product to the purchase updater, which does the acknowledge or consume work.
        purchaseUpdater.confirmPurchase(product)
    }

    /**
     * Records that an ad showed this product, for the was_advertised flag of later purchase events.
     */
    fun onProductAdvertised(productId: String) {
        // Fire and forget: the method returns before the id is stored, so an event built right
        // after may not yet see it.
        CoroutineScope(ioDispatcher).launch {
            cache.addId(productId)
        }
    }

    private suspend fun syncPurchases() {
        // Inside the lock, any early return and any exception also release it.
        connectionMutex.withLock {
            try {
                // Skips the whole sync while the stored pending flag is true; null or false lets
                // it go on.
                if (cache.store.getPendingFlag() == true) {
                    return
                }

                // Before the manifest is loaded the sync cannot run; it registers one listener
                // that runs the sync again, and retryHandle ?: keeps repeated calls from adding
                // more.
                if (!manifestCache.loaded) {
                    retryHandle = retryHandle ?: manifestCache.addOnLoadedListener {
                        CoroutineScope(ioDispatcher).launch { syncPurchases() }
                    }
                    return
                }

                // Once loaded, the listener is removed so it does not trigger another sync.
                retryHandle?.unsubscribe()

                // Consumables are queried first; if that query throws for a retryable error, the
                // auto-renewable query never runs and the catch ends the sync.
                val purchases = queryPastPurchasesForType(ProductType.CONSUMABLE) +
                    queryPastPurchasesForType(ProductType.AUTO_RENEWABLE)
                // Each history record becomes a purchase event marked historic, with the
                // during-ad, advertised and first-time flags all false.
                for (purchaseData in purchases) {
                    analytics.trackEvent(
                        AnalyticEventMeta.PurchaseEvents.createPurchase(
                            PurchaseAnalyticData(
                                productId = purchaseData.productId,
                                type = purchaseData.selectedOfferTokens,
                                isDuringAd = false,
                                wasAdvertised = false,
                                isFirstTime = false,
                                isHistoric = true
                            ),
                            purchaseData.purchaseToken,
                            describePurchaseState(purchaseData.purchaseState),
                            purchaseData.purchaseTime,
                            purchaseData.quantity,
                            purchaseData.price,
                            purchaseData.formattedPrice,
                            purchaseData.currencyCode,
                            purchaseData.priceAmountMicros
                        )
                    )
                }
                // No history for either type resets the active purchases.
                if (purchases.isEmpty()) {
                    activePurchasesCache.resetActive(billingConnection)
                }
                // Stores the ids of all history purchases, then flushes the cache.
                cache.savePurchasedProducts(purchases.map { it.productId })
                cache.flush()
            } catch (e: Exception) {
                // A failed sync is dropped
            }
        }
    }

    /**
     * Builds an ErrorEvent for each invalid product.
     */
    private fun buildProductInfos(invalidProducts: List<TypedIdentifier>): List<ErrorEvent> {
        // Nothing to build, so the store is not read.
        if (invalidProducts.isEmpty()) return emptyList()

        // Known products are looked up by type, then by product id, to find a stored code and
        // message.
        val knownProducts = cache.store.getKnownProducts()
        // With no stored info, the code is -39 if the client reports ready, else -38.
        val fallbackCode = if (billingConnection.client?.isReady == true) -39 else -38

        // One ErrorEvent per invalid id, in input order; the message is null when nothing is
        // stored.
        return invalidProducts.map { priceIdAndType ->
            val info = knownProducts[priceIdAndType.type]?.get(priceIdAndType.productId)
            ErrorEvent(
                priceIdAndType.productId,
                priceIdAndType.type,
                info?.code ?: fallbackCode,
                info?.message
            )
        }
    }

    /**
     * Loads the products for the given ids.
     * @return The loaded products followed by an ErrorEvent for each product that could not be loaded
     */
    override suspend fun transform(ids: List<TypedIdentifier>): List<TypedIdentifier> =
        withContext(ioDispatcher){
            // Runs on the IO dispatcher, so callers may call it from any context.
            logger.log("load - productIds = $ids")

            // An empty request returns an empty list without loading anything.
            if (ids.isEmpty()) {
                return@withContext emptyList()
            }

            // Only SdkException2 is caught here and turns into an empty list; other exceptions
            // reach the caller.
            try {
                val loadedProducts = productDetailsFetcher.loadProducts(ids)

                // Products loaded without a price are still returned, but each is also reported
                // with reason unknown_price.
                loadedProducts.filter { it.price.isEmpty() }.forEach { product ->
                    analytics.trackEvent(
                        AnalyticsEvent(
                            name = "purchase_product_fetch_failed",
                            payload = mapOf(
                                "product" to product.productId,
                                "product_id" to product.productId,
                                "type" to product.type.typeName,
                                "reason" to "unknown_price",
                                "detailed_reason" to "") +
                                PurchaseMetadata.instance.toMap())
                    )
                }

                val loadedIds = loadedProducts.map { it.productId }
                logger.log("load - loaded ids = $loadedIds")

                // Matching is by product id only; for example requests a, b, c with loaded a and c
                // give invalid b, and the result is a, c, then the ErrorEvent for b.
                val invalidProducts = ids.filter { it.productId !in loadedIds }
                logger.log("load - invalidProducts ids = ${invalidProducts.joinToString { it.productId }}")

                // Each invalid product is reported below with the reason derived from its code.
                val productInfos = buildProductInfos(invalidProducts)

                productInfos.forEach { info ->
                    analytics.trackEvent(
                        AnalyticsEvent(
                            name = "purchase_product_fetch_failed",
                            payload = mapOf(
                                "product" to info.productId,
                                "product_id" to info.productId,
                                "type" to info.type.typeName,
                                "reason" to BillingResponseCodes.errorReason(info.errorCode),
                                "detailed_reason" to (info.errorMessage ?: "")) +
                                PurchaseMetadata.instance.toMap())
                    )
                }

                // Loaded products come first, then one ErrorEvent per product that failed to
                // load.
                loadedProducts + productInfos
            } catch (e: SdkException2) {
                logger.log("load - failed")
                emptyList()
            }
        }

    /**
     * Called when purchases are updated during the purchase flow.
     */
    override suspend fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        // Both fields are read before the deferred is taken, so this result uses the product and
        // request of the flow that started it.
        val capturedCurrentProduct = currentProduct
        val capturedCurrentRequest = currentRequest
        // Taking the deferred clears it, so only one result completes a flow.
        val deferred = pendingResult.getAndSet(null)

        // A non-OK code, or OK with no purchases, is a failed or cancelled flow.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchases.isNullOrEmpty()) {
            // With no purchases, the result is built from the current product, or the id unknown
            // if there is none.
            if (purchases.isNullOrEmpty()) {
                val result = handlePurchaseState(
                    billingResult.responseCode,
                    billingResult.debugMessage,
                    capturedCurrentProduct?.productId ?: "unknown",
                    capturedCurrentProduct?.type
                )
                deferred?.complete(result)
            } else {
                // Every product of every purchase gets its own cancel or failure event, but only
                // the first product's result completes the deferred.
                val productIds = purchases.flatMap { it.products }
                productIds.forEachIndexed { index, productId ->
                    val result =
                        billingResult.toPurchaseResult(productId, capturedCurrentProduct?.type)
                    if (index == 0 && deferred != null) {
                        deferred.complete(result)
                    }
                }
            }
            return
        }

        // Each purchase is handled in order, so the results line up with the purchases.
        val validPurchases = mutableListOf<MonetizationResult>()
        purchases.forEach {
            val validPurchase = handlePurchase(it)
            validPurchases.add(validPurchase)
        }

        // Active purchases are refreshed for the current product's type, which is null when no
        // product is set.
        activePurchasesCache.refreshActive(billingConnection, capturedCurrentProduct?.type)
        // Without a current product there is no id to match the request ids against, so nothing is
        // reported to the observer.
        if (capturedCurrentProduct != null) {
            recordPurchases(
                purchases,
                capturedCurrentProduct.type,
                capturedCurrentProduct.productId,
                capturedCurrentRequest
            )
        }

        // The list is not empty here because the check above returned for an empty one; the first
        // purchase's result completes the flow.
        deferred?.complete(validPurchases.first())
    }

    /**
     * Processes a purchase and creates analytics events.
     */
    private suspend fun handlePurchase(purchase: Purchase): MonetizationResult {

        // A purchase without products is treated as one product named unknown, so it still
        // produces an event.
        val purchaseProducts = purchase.products.ifEmpty { listOf("unknown") }

        // Any state other than PURCHASED, such as pending, is stored as pending and reported, and
        // the flow result is Ready rather than Success.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            logger.log("handlePurchase - not purchased, state = ${purchase.purchaseState}")
            // The restoring flag picks which pending list receives the products.
            if (isRestoring.get()) {
                activePurchasesCache.addAdPending(purchaseProducts)
            } else {
                activePurchasesCache.addPending(purchaseProducts)
            }
            purchaseProducts.forEach { productId ->
                recordPurchaseEvent(
                    productId = productId,
                    purchase = purchase,
                    eventName = purchaseEventName(2)
                )
            }
            return PermissionResult.Ready
        }

        purchaseProducts.forEach { productId ->
            recordPurchaseEvent(
                productId = productId,
                purchase = purchase,
                eventName = purchaseEventName(1)
            )
        }

        val firstProduct = purchaseProducts.firstOrNull()
        // Only the first id is checked; when it is unknown the products are not saved as
        // purchased.
        if (firstProduct != "unknown") cache.savePurchasedProducts(purchaseProducts)

        return PermissionResult.Success(
            monetizationId = purchase.orderId,
            monetizationToken = purchase.purchaseToken,
            monetizationQuantity = purchase.quantity
        )
    }

    private suspend fun recordPurchaseEvent(productId: String, purchase: Purchase, eventName: String) {
        // Details come from the current product's type, not from the purchase, so they may be null
        // when the lookup finds nothing or fails.
        val purchaseDetails = getPurchaseDetails(purchase, productId, currentProduct?.type)
        val eventData = createEventData(productId, purchaseDetails?.selectedOfferTokens)
        // Sent at the highest priority; price, currency and formatted price stay null when no
        // details were found.
        trackEvent(
            AnalyticsEvent(
                name = eventName,
                payload = eventData.toAnalyticData() + mapOf(
                    "order_id" to purchase.orderId,
                    "purchase_token" to purchase.purchaseToken,
                    "purchase_timestamp" to purchase.purchaseTime.toString(),
                    "state" to describePurchaseState(purchase.purchaseState),
                    "price" to purchaseDetails?.price,
                    "formatted_price" to "%.2f".format(Locale.ENGLISH, purchaseDetails?.formattedPrice),
                    "currency_code" to purchaseDetails?.currencyCode,
                    "price_amount_micros" to purchaseDetails?.priceAmountMicros.toString(),
                    "quantity" to purchase.quantity.toString()
                ),
                priority = EventPriority.HIGHEST
            )
        )
    }

    private fun BillingResult.toPurchaseResult(productId: String, type: ProductType?): PermissionResult {
        // Same handling as a failed flow, applied to one product of a purchase.
        return handlePurchaseState(responseCode, debugMessage, productId, type)
    }

    /**
     * Builds the event flags first, then sends a cancel or failure event at the highest priority.
     */
    fun handlePurchaseState(responseCode: Int, debugMessage: String?, productId: String, type: ProductType?): PermissionResult {
        val eventData = createEventData(productId, type)
        // A user cancel is reported as purchase_cancelled and returns Unavailable.
        if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            logger.log("handlePurchaseState - user canceled - productId = $productId")
            trackEvent(
                AnalyticsEvent(
                    name = "purchase_cancelled",
                    payload = eventData.toAnalyticData(),
                    priority = EventPriority.HIGHEST
                )
            )
            return PermissionResult.Unavailable
        }

        // Every other code, including OK when no purchases came back, is reported as
        // purchase_failed and returns Error with the reason and message.
        val errorReason = BillingResponseCodes.errorReason(responseCode)
        val detailedReason = debugMessage ?: ""
        trackEvent(
            AnalyticsEvent(
                name = "purchase_failed",
                payload = eventData.toAnalyticData() + mapOf(
                    "reason" to errorReason,
                    "detailed_reason" to detailedReason
                ),
                priority = EventPriority.HIGHEST
            )
        )
        return PermissionResult.Error(errorReason, debugMessage ?: "")
    }

    /**
     * Queries for past purchases of a specific product type.
     */
    private suspend fun queryPastPurchasesForType(type: ProductType): List<PurchaseData> {
        logger.log("queryPastPurchasesForType - type = $type")

        // History query through the source picked in connect, either legacy or newer.
        val (billingResult, purchaseHistoryList) = billingConnection.queryPurchaseHistory(type)

        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            logger.log("queryPastPurchasesForType - failed - response = $billingResult")

            // A non-retryable error is reported with product unknown and returns no purchases, so
            // the sync carries on.
            if (!BillingResponseCodes.isRetryable(billingResult)) {
                val errorReason = BillingResponseCodes.errorReason(billingResult)
                val detailedReason = billingResult.debugMessage ?: ""
                analytics.trackEvent(
                    AnalyticsEvent(
                        name = "purchase_client_failed",
                        payload = mapOf(
                            "reason" to errorReason,
                            "detailed_reason" to detailedReason
                        ) + (mapOf(
                            "product" to "unknown",
                            "product_id" to "unknown",
                            "type" to (type?.typeName ?: "unknown"),
                            "first_time" to false.toString(),
                            "during_ad" to false.toString(),
                            "was_advertised" to false.toString(),
                            "historical_purchase" to true.toString()
                        ) + PurchaseMetadata.instance.toMap())
                    )
                )
                return emptyList()
            } else {
                // A retryable error throws; syncPurchases catches it and drops the sync, so
                // nothing is saved and the next connection tries again.
                throw Exception("Retry when possible")
            }
        }

        logger.log("queryPastPurchasesForType - purchaseHistoryList = $purchaseHistoryList")

        // An empty history skips the product details query.
        val purchaseHistoryData = if (purchaseHistoryList.isNotEmpty()) {
            processHistoricalPurchases(type, purchaseHistoryList)
        } else {
            emptyList()
        }
        logger.log("queryPastPurchasesForType - purchaseHistoryData = $purchaseHistoryData")
        return purchaseHistoryData
    }

    /**
     * Converts purchase history records into detailed purchase data.
     */
    private suspend fun processHistoricalPurchases(
        type: ProductType,
        history: List<PurchaseHistoryRecord>
    ): List<PurchaseData> {
        logger.log("processHistoricalPurchases - type = $type")

        // Records without products are dropped because they give no id to look up.
        val filteredRecords = history
            .filter { it.products.isNotEmpty() }

        val productIds = filteredRecords
            .flatMap { record -> record.products.map { productId -> TypedIdentifier(productId, type) } }

        // One details query covers all ids of the type, instead of one query per record.
        val productDetailsList = productDetailsFetcher.queryDetails(productIds)

        val allPurchaseData = mutableListOf<PurchaseData>()
        for (record in filteredRecords) {
            for (productId in record.products) {
                val productDetail =
                    productDetailsList.firstOrNull { it.productId == productId } ?: continue
                val productOffers = productDetail.toProductOffers()
                // Price data comes from the first pricing phase of the first offer.
                val detail = productOffers.offers.first().pricingPhases.first()
                allPurchaseData.add(
                    PurchaseData(
                        purchaseToken = record.purchaseToken,
                        productId = productId,
                        purchaseTime = record.purchaseTime,
                        purchaseStatus = Purchase.PurchaseState.PURCHASED,
                        quantity = record.quantity,
                        price = detail.price,
                        priceAmountMicros = detail.priceMicros,
                        priceCurrencyCode = detail.currencyCode,
                        formattedPrice = detail.priceMicros / 1_000_000.0,
                        productType = productOffers.type
                    )
                )
            }
        }
        return allPurchaseData
    }

    private suspend fun getPurchaseDetails(
        purchase: Purchase,
        productId: String,
        type: ProductType?
    ): PurchaseData? {
        try {
            // Any lookup failure is logged and gives null, so events still go out without price
            // data.
            val productDetails = productDetailsFetcher.getProductDetails(productId, type)

            return productDetails?.let {
                purchase.toPurchaseInfo(it)
            }
        } catch (e: Exception) {
            logger.log("getPurchaseDetails - productId = $productId")
            return null
        }
    }

    fun createEventData(productId: String, type: ProductType?): PurchaseAnalyticData {
        // First time means no cached purchase counts, null or empty, at the moment the event is
        // built.
        val productsCounts = cache.store.getCachedPurchased()
        val isFirstTime = productsCounts.isNullOrEmpty()
        // Advertised when an ad showed this product before.
        val wasAdvertised = cache.get().pastAdvertisedPurchaseProductIds.contains(productId)
        // A purchase is made during an ad while a purchase flow holds the restoring flag.
        val isDuringAd = isRestoring.get()
        val eventData = PurchaseAnalyticData(
            productId = productId,
            type = type,
            isDuringAd = isDuringAd,
            wasAdvertised = wasAdvertised,
            isFirstTime = isFirstTime,
            isHistoric = false
            )
        return eventData
    }

    fun trackEvent(event: AnalyticEventMeta) {
        // When a listener is set it gets the event and analytics does not; analytics is used only
        // when no listener is set.
        eventListener?.invoke(event) ?: analytics.trackEvent(event)
    }

    /**
     * Records detailed purchase information for each product and reports it to the purchase observer.
     */
    suspend fun recordPurchases(
        purchases: List<Purchase>,
        type: ProductType?,
        googleItemId: String?,
        config: AdProductIds?
    ) {
        // The country code of the billing config is sent as the account id; a failed or missing
        // config gives null.
        val accountId = try {
            billingConfigCache.getConfig()?.countryCode
        } catch (e: Exception) {
            null
        }

        val tormeraPurchasedProduct = mutableListOf<TormeraPurchasedProduct>()

        // One report entry per product of each purchase, all sent to the observer in one call,
        // even when the list is empty.
        purchases.forEach { purchase ->
            for (productId in purchase.products) {
                val purchaseDetails =
                    getPurchaseDetails(purchase, productId, type)

                // Billing states map one to one; any other value becomes UNKNOWN.
                val tormeraPurchaseStatus = when (purchase.purchaseState) {
                    Purchase.PurchaseState.PENDING -> TormeraPurchaseStatus.PENDING
                    Purchase.PurchaseState.PURCHASED -> TormeraPurchaseStatus.PURCHASED
                    Purchase.PurchaseState.UNSPECIFIED_STATE -> TormeraPurchaseStatus.UNSPECIFIED
                    else -> TormeraPurchaseStatus.UNKNOWN
                }

                // The type comes from the product details, so it is null when the details were not
                // found.
                val tormeraProductType = when (purchaseDetails?.selectedOfferTokens) {
                    ProductType.CONSUMABLE -> TormeraProductType.CONSUMABLE
                    ProductType.AUTO_RENEWABLE -> TormeraProductType.AUTO_RENEWABLE
                    null -> null
                }

                // The request ids only belong to the product that was requested
                val matchingConfig = config?.takeIf { productId == googleItemId }

                tormeraPurchasedProduct.add(
                    TormeraPurchasedProduct(
                        productId,
                        purchase.orderId,
                        purchase.purchaseToken,
                        purchase.quantity,
                        purchase.purchaseTime,
                        tormeraPurchaseStatus,
                        tormeraProductType,
                        purchaseDetails?.formattedPrice,
                        purchaseDetails?.currencyCode,
                        accountId,
                        purchase.isAcknowledged,
                        purchase.signature,
                        matchingConfig?.gameProductId,
                        matchingConfig?.externalId,
                    )
                )
            }
        }

        // The observer receives the whole list at once, after all detail lookups are done.
        purchaseObserver.onUserPurchasedProducts(tormeraPurchasedProduct)
    }

    /**
     * Text for the state field of purchase events; values other than the three known states become
     * unknown.
     */
    private fun describePurchaseState(state: Int): String {
        return when (state) {
            Purchase.PurchaseState.PURCHASED -> "purchased"
            Purchase.PurchaseState.PENDING -> "pending"
            Purchase.PurchaseState.UNSPECIFIED_STATE -> "unspecified_state"
            else -> "unknown"
        }
    }
}
