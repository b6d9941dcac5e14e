/*
 * Gives the billing classes a second set of names. Typealiases rename whole types, and extension
 * properties and functions forward each alternate member name to one existing member, so callers
 * written with the alternate names compile against these classes. Most entries add no logic of
 * their own. The ones that do are the price lookup, the purchase event name, the response-code
 * helpers and the ProductType2 overload, which converts its argument before forwarding.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

/*
 * The names and call forms that 001's InAppPurchaseManager uses for the billing classes it joins
 * (DECISIONS.md [billing]), so that its lines stay as written.
 */

internal typealias BillingConnectionState = BillingManager2
/**
 * An alias and its target are the same type, so values pass between code using either name without
 * conversion.
 */
internal typealias BillingConnectionEvent = ReconnectionResult
internal typealias BillingConnectionStatus = ConnectionEvent
internal typealias BillingReconnectListener = ForegroundListener
internal typealias LegacyHistorySource = BillingQueries
internal typealias PurchasesHistorySource = BillingDataSourceImpl
internal typealias ProductDetailsFetcher = ProductDetailsRepository
internal typealias BillingManager = PurchaseConfirmer
internal typealias BillingConfigCache = BillingConfigRepository
internal typealias ProductItem = ProductInfo
internal typealias MonetizationResult = PermissionResult

internal val ReconnectionResult.status: ConnectionEvent get() = result

internal val BillingManager2.context get() = appContext
/**
 * Extension properties have no backing field. Get and set go straight to the manager's
 * billingClient, so a value set here is seen under both names.
 */
internal var BillingManager2.client: BillingClient?
    get() = billingClient
    set(value) { billingClient = value }
internal var BillingManager2.historySource: BillingQueryService?
    get() = billingSource
    set(value) { billingSource = value }

/**
 * Suspends for as long as reconnect does and hands it the callback unchanged.
 */
internal suspend fun BillingManager2.awaitConnection(callback: suspend (ReconnectionResult) -> Unit) = reconnect(callback)

/**
 * These operators let a caller write val (result, items) = query, with the billing result first
 * and the items second.
 */
internal operator fun <T> IapQueryResult<T>.component1() = billingResult
internal operator fun <T> IapQueryResult<T>.component2() = items

/**
 * Reads and writes go straight to lastUpdateTime, the same as the client and historySource forms
 * above.
 */
internal var ProductDetailsRepository.lastRefreshTime: Long
    get() = lastUpdateTime
    set(value) { lastUpdateTime = value }

/**
 * Each of these suspends as the repository method it forwards to and adds no caching or id
 * filtering.
 */
internal suspend fun ProductDetailsRepository.refresh() = updateProductDetails()
internal suspend fun ProductDetailsRepository.loadProducts(ids: List<TypedIdentifier>) = loadProductDetails(ids)
internal suspend fun ProductDetailsRepository.fetchProductDetails(ids: List<TypedIdentifier>) = queryDetails(ids)

internal suspend fun PurchaseConfirmer.processPendingPurchases() = retryAllConfirmations()

internal suspend fun BillingConfigRepository.refresh(client: BillingManager2) = refreshIfStale(client)

internal suspend fun ProductCache.savePurchasedProducts(ids: List<String>) = appendIds(ids)

/**
 * A nullable ProductType is passed as it is, while a ProductType2 is first converted with
 * toBillingType before the same setAdvertisingCallback call.
 */
internal fun StorageOperations.refreshActive(client: BillingManager2, type: ProductType?) = setAdvertisingCallback(client, type)
internal fun StorageOperations.refreshActive(client: BillingManager2, type: ProductType2) =
    setAdvertisingCallback(client, type.toBillingType())
internal suspend fun StorageOperations.loadActive(client: BillingManager2) = saveAdvertising(client)
internal suspend fun StorageOperations.resetActive(client: BillingManager2) = updateAdvertising(client)
internal fun StorageOperations.addPending(ids: List<String>) = removeIds(ids)
internal fun StorageOperations.addAdPending(ids: List<String>) = addIds(ids)

/**
 * Passes null for ad type, network status and extras. track below does the same under another
 * name.
 */
internal fun AdSession.trackEvent(event: AnalyticEventMeta) = trackEvent(event, null, null, null)

/**
 * Returns the object itself. toMap calls get, which builds a fresh map from the current purchase
 * identity on every call.
 */
internal val PurchaseMetadata.instance get() = this
internal fun PurchaseMetadata.toMap() = get()

internal val TypedIdentifier.productId get() = id
/**
 * The enum name in lower case, so a constant named FOO_BAR reads foo_bar.
 */
internal val ProductType.typeName get() = name.lowercase()

/** The first offer's first price; empty when the product has none. */
internal val ProductInfo.price: String get() = offers.firstOrNull()?.pricingPhases?.firstOrNull()?.price.orEmpty()

internal val PurchaseData.purchaseState get() = purchaseStatus
internal val PurchaseData.currencyCode get() = priceCurrencyCode
internal val PurchaseData.selectedOfferTokens get() = productType

/** The purchase event names: 1 a completed purchase, any other code a pending one. */
internal fun purchaseEventName(code: Int) =
    (if (code == 1) PurchaseState.PURCHASE_SUCCEEDED else PurchaseState.PURCHASE_PENDING).lowerCaseStateNameFun()

/**
 * errorReason gives the code's name from either a raw code or a BillingResult. isRetryable returns
 * isRecoverable as it is.
 */
internal object BillingResponseCodes {
    fun errorReason(code: Int) = code.getResponseCodeName()
    fun errorReason(result: BillingResult) = result.getResponseCodeName()
    fun isRetryable(result: BillingResult) = result.isRecoverable
}

internal val TypedIdentifier.productType get() = type
/**
 * Splits the identifier into its id and type for getProductDetails.
 */
internal suspend fun ProductDetailsRepository.fetch(product: TypedIdentifier) = getProductDetails(product.id, product.type)
internal val LastProductFetchBillingResult.responseCode get() = code
internal val LastProductFetchBillingResult.debugMessage get() = message

internal typealias ConfirmationListener = Stoppable
internal typealias EventData = AnalyticEventMeta.PurchaseEvents.PurchaseAnalyticData

/**
 * A confirmed consumable purchase stops the listener and does nothing more.
 */
internal fun Stoppable.onConsumablePurchaseConfirmed() = stop()
internal fun AdSession.track(event: AnalyticEventMeta) = trackEvent(event, null, null, null)
internal fun AnalyticEventMeta.PurchaseEvents.PurchaseAnalyticData.toMap() = toAnalyticData()

// ProductCache's caller forms (DECISIONS.md [billing] ProductCache): every read goes through get().
internal val ProductCache.store get() = get()
/**
 * The three properties are the same get() call, made again on every read, so none of them keeps a
 * copy.
 */
internal val ProductCache.data get() = get()
internal val ProductCache.statusStore get() = get()
internal suspend fun ProductCache.storeRecord(record: PurchaseRecord) = storePurchase(record)
internal suspend fun ProductCache.removeRecord(record: PurchaseRecord) = removePurchase(record)
/**
 * Some names share a field. getKnownProducts and statusesByType both read
 * lastProductFetchBillingResultPerProduct, and getCachedPurchased and productDetails both read
 * pastPurchaseProductIds.
 */
internal fun PurchaseStorageData.getPendingFlag() = pastPurchasesQueried
internal fun PurchaseStorageData.getKnownProducts() = lastProductFetchBillingResultPerProduct
internal fun PurchaseStorageData.getCachedPurchased() = pastPurchaseProductIds
internal val PurchaseStorageData.statusesByType get() = lastProductFetchBillingResultPerProduct
internal fun PurchaseStorageData.purchaseRecords() = nonConfirmedPurchases
internal fun PurchaseStorageData.productTypes() = manifestPurchaseProductInfo
internal fun PurchaseStorageData.productDetails() = pastPurchaseProductIds

// Names of the ad's purchase path (MonetizationActionHandler(2), PurchaseSync).
internal typealias Result2 = PermissionResult
internal typealias AdInstance2 = Ad
internal typealias AdSessionProvider = AdRepository
internal typealias BillingClientWrapper = BillingManager2
internal typealias AdViewMonitor = BreathMonitor

internal val Reward.rewardId get() = id
internal val ViewRenderer.productId get() = id
/**
 * Queries the purchases of one product type. The purchases property below reads the result's
 * items, as component2 does.
 */
internal suspend fun BillingManager2.fetchActivePurchases(type: ProductType) = queryPurchases(type)
internal val <T> IapQueryResult<T>.purchases get() = items
/**
 * pause stops the monitor and resume starts it. Neither keeps a paused flag of its own.
 */
internal fun BreathMonitor.pause() = stop()
internal fun BreathMonitor.resume() = start()
/**
 * Reads isReady again on each access.
 */
internal val MonetizationActionHandler.isAvailable get() = isReady
