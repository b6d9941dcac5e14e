package io.tormera.sdk

import androidx.annotation.WorkerThread
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Tracks active purchases per product type and pending purchase state.
 *
 * Responsibilities:
 * - Fetches active purchases for all product types on init and on demand.
 * - Caches results and delegates persistence to [ProductCache].
 * - Tracks pending purchases via [removeIds] / [addIds].
 * - Provides [isEnabled] which is true when the app is running inside Unity and
 *   there are pending purchases not yet initiated by TormeRa.
 */
internal class ActivePurchaseTracker(
    private val purchaseCache: ProductCache,
    private val isUnityEnvironment: () -> Boolean,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher,
) : StorageOperations {

    private val mutex = Mutex()
    /**
     * null means never fetched, true means the last fetch succeeded and false means it failed;
     * only the ordering in fetchActivePurchasesForAllTypes reads it.
     */
    private val fetchedTypes = ProductType.entries.associateWith { null as Boolean? }.toMutableMap()

    private var purchasesPerType: MutableMap<ProductType, Set<String>>? =
        purchaseCache.get().activePurchaseProductids?.toMutableMap<ProductType, Set<String>>()
    private var lastFetchTime = -1L
    private val timeLock = Any()
    private val isFetching = AtomicBoolean(false)

    private val stateLock = Any()
    private val pendingPerType = mutableMapOf<ProductType, Set<String>>()
    private val pendingProductIds = mutableSetOf<String>()
    private val tormeraInitiatedProductIds = mutableSetOf<String>()

    /**
     * Volatile because isEnabled reads it without taking stateLock.
     */
    @Volatile
    private var pendingPurchaseFlag = false

    /**
     * True only when we are running inside Unity AND there are pending purchases.
     */
    override fun isEnabled(): Boolean = isUnityEnvironment() && pendingPurchaseFlag

    /**
     * Initializes tracking: fetches active purchases for all product types and caches the results.
     * If a fetch is already in progress, skips and lets the in-flight fetch cover this init request.
     */
    @WorkerThread
    override suspend fun saveAdvertising(client: BillingManager2) {
        logger.d("ActivePurchaseTracker.saveAdvertising()")
        deleteAdvertising(client)
    }

    @WorkerThread
    override suspend fun deleteAdvertising(client: BillingManager2) {
        logger.d("ActivePurchaseTracker.fetchActiveOnInit()")
        // Read before the lock: with nothing stored or fetched yet, the fetch is awaited so
        // callers see results on return.
        val isFirstFetch = purchasesPerType == null
        var shouldFetch = false
        synchronized(timeLock) {
            // This check only skips; the slot itself is claimed later by the getAndSet in
            // updateAdvertising, which also refuses to run while a fetch is in progress.
            if (isFetching.get()) {
                // Another fetch is already in progress — skip
                return@synchronized
            }
            if (lastFetchTime < 0 || purchasesPerType == null) {
                // The timestamp is set before the fetch runs, so a fetch that later fails still
                // starts the 20-minute wait.
                lastFetchTime = System.currentTimeMillis()
                shouldFetch = true
            } else {
                // Integer division counts whole minutes, so 19 min 59 s gives 19 and the fetch is
                // skipped; a refetch needs at least 20 full minutes since lastFetchTime.
                if ((System.currentTimeMillis() - lastFetchTime) / 60000 < 20) {
                    logger.d("ActivePurchaseTracker.fetchActiveOnInit() - skipping fetch - too early")
                } else {
                    shouldFetch = true
                    lastFetchTime = System.currentTimeMillis()
                }
            }
        }
        if (shouldFetch) {
            if (isFirstFetch) {
                // Synchronous path for the first fetch; caller is already on a worker thread.
                updateAdvertising(client)
            } else {
                // Async path for subsequent fetches.
                CoroutineScope(ioDispatcher).launch {
                    updateAdvertising(client)
                }
            }
        }
    }

    /**
     * The union of ids across all types; null until something is stored or fetched.
     */
    override suspend fun getStoredIds(): Set<String>? = mutex.withLock {
        purchasesPerType?.values?.flatMapTo(mutableSetOf()) { it }
    }

    override fun addIds(productIds: List<String>) {
        logger.d("onTormeraInitiatedPurchase - productIds = $productIds")
        synchronized(stateLock) {
            // Nothing in this class removes ids from this set, so it only grows.
            tormeraInitiatedProductIds.addAll(productIds)
            updatePendingPurchaseFlag()
        }
    }

    override fun removeIds(productIds: List<String>) {
        logger.d("onPendingPurchase - productIds = $productIds")
        synchronized(stateLock) {
            // These ids stay until a full fetch with every type succeeding keeps only those still
            // pending in billing.
            pendingProductIds.addAll(productIds)
            updatePendingPurchaseFlag()
        }
    }

    override fun setAdvertisingCallback(
        client: BillingManager2,
        productType: ProductType?,
    ) {
        // Claims the single fetch slot; the finally blocks release it even when the coroutine
        // throws or is cancelled.
        if (isFetching.getAndSet(true)) {
            logger.d("ActivePurchaseTracker.fetchActivePurchasesAsync - already fetching, skipping type = $productType")
            return
        }
        logger.d("fetchActivePurchasesAsync - type = $productType")
        val coroutineScope = CoroutineScope(ioDispatcher)
        if (productType == null) {
            coroutineScope.launch {
                try {
                    fetchActivePurchasesForAllTypes(client)
                } finally {
                    isFetching.set(false)
                }
            }
        } else {
            coroutineScope.launch {
                try {
                    fetchAndCachePurchasesForType(client, productType)
                } finally {
                    isFetching.set(false)
                    logger.d("ActivePurchaseTracker.fetchActivePurchasesAsync - done type = $productType")
                }
            }
        }
    }

    override suspend fun updateAdvertising(client: BillingManager2) {
        logger.d("ActivePurchaseTracker.fetchActivePurchasesForAllTypes()")
        if (isFetching.getAndSet(true)) {
            // A fetch is already in progress — skip.
            logger.d("ActivePurchaseTracker.fetchActivePurchasesForAllTypes() - already fetching, skipping")
            return
        }
        try {
            fetchActivePurchasesForAllTypes(client)
        } finally {
            isFetching.set(false)
        }
    }

    /** Fetches active purchases for every product type one after another, types not yet fetched successfully first. */
    private suspend fun fetchActivePurchasesForAllTypes(client: BillingManager2) {
        val entriesByType = fetchedTypes.entries
        // null and false both land in failedEntries, so never-fetched and failed types go first,
        // e.g. {INAPP=true, SUBS=null} is fetched as SUBS, INAPP.
        val (successEntries, failedEntries) = entriesByType.partition { it.value == true }
        val types = (failedEntries + successEntries).map { entry -> entry.key }
        // Types are fetched one after another; each call catches its own exception, so one failed
        // type does not stop the rest.
        val pendingPurchasesSaved = types.map { type ->
            fetchAndCachePurchasesForType(client, type)
        }
        // Notified pending ids are pruned only when every type returned a pending set, e.g.
        // pendingProductIds {a, b} with billing pending {b} leaves {b}.
        if (pendingPurchasesSaved.all { it }) {
            synchronized(stateLock) {
                pendingProductIds.retainAll(pendingPerType.values.flatten().toSet())
                updatePendingPurchaseFlag()
            }
        } else {
            logger.w("received null while saving pending purchases")
        }
        logger.d("ActivePurchaseTracker.fetchActivePurchasesForAllTypes()  DONE")
    }

    /**
     * Fetches active purchases for a single product type and writes results to cache and persistence.
     */
    private suspend fun fetchAndCachePurchasesForType(client: BillingManager2, productType: ProductType): Boolean {
        try {
            val purchasePerState = fetchActivePurchasesPerType(client, productType)

            logger.d("ActivePurchaseTracker.fetchActivePurchasesForType() - active = ${purchasePerState.active.toString()}, pending = ${purchasePerState.pending.toString()}")
            fetchedTypes[productType] = true
            mutex.withLock {
                purchasesPerType = (purchasesPerType ?: mutableMapOf()).apply {
                    this[productType] = purchasePerState.active
                }
            }
            // pending is null after a non-retryable billing failure, and then the type's previous
            // pending ids stay in place.
            purchasePerState.pending?.let { pendingIds ->
                synchronized(stateLock) {
                    pendingPerType[productType] = pendingIds
                    updatePendingPurchaseFlag()
                }
            }
            // After a non-retryable failure active is empty, so an empty set is stored for this
            // type.
            purchaseCache.putIdSet(productType, purchasePerState.active)

            if (purchasePerState.purchased.isNotEmpty()) {
                purchaseCache.appendIds(purchasePerState.purchased.toList())
            }
            return purchasePerState.pending != null
        } catch (e: Exception) {
            logger.w("ActivePurchaseTracker.fetchActivePurchasesForType - FAILED type = $productType, error = ${e.toString()}")
            fetchedTypes[productType] = false
            return false
        }
    }

    /**
     * Returns active purchases for a single product type, split by purchase state (PENDING and PURCHASED).
     * Throws when the billing failure is retryable; otherwise returns empty sets with a null pending set.
     */
    private suspend fun fetchActivePurchasesPerType(client: BillingManager2, productType: ProductType): PurchasesPerState {
        logger.d("fetchActivePurchasesPerType - type = $productType")
        val purchasesResult = client.queryPurchases(productType)
        val response = purchasesResult.billingResult
        if (response.responseCode != BillingClient.BillingResponseCode.OK) {
            logger.d("fetchActivePurchasesPerType - failed - response = $response")
            if (response.isRecoverable) {
                throw Exception("Retry when possible")
            }
            return PurchasesPerState(emptySet(), null, emptySet())
        }

        // One purchase can cover several products, so each product is paired with its purchase.
        val purchasesPairs = purchasesResult.items.flatMap { purchase ->
            purchase.products.map { product -> product to purchase }
        }

        // Active covers every purchase state, not only PENDING and PURCHASED.
        val activeProductSet: Set<String> = purchasesPairs.map { pair -> pair.first }.toSet()
        val pendingProductSet: Set<String> = purchasesPairs
            .filter { (_, purchase) -> purchase.purchaseState == Purchase.PurchaseState.PENDING }
            .map { pair -> pair.first }
            .toSet()
        val purchasedProductSet: Set<String> = purchasesPairs
            .filter { (_, purchase) -> purchase.purchaseState == Purchase.PurchaseState.PURCHASED }
            .map { pair -> pair.first }
            .toSet()

        return PurchasesPerState(activeProductSet, pendingProductSet, purchasedProductSet)
    }

    /**
     * Recomputes [pendingPurchaseFlag] from all pending product IDs (from fetches and notifications)
     * minus those whose purchase was initiated by TormeRa.
     *
     * Must be called within [synchronized][stateLock].
     */
    private fun updatePendingPurchaseFlag() {
        val allPendingIds = pendingPerType.values.flatten().toSet() + pendingProductIds
        // E.g. pending {a, b} minus initiated {b, c} leaves {a}, so the flag is true.
        pendingPurchaseFlag = (allPendingIds - tormeraInitiatedProductIds.intersect(allPendingIds)).isNotEmpty()
        logger.d("ActivePurchaseTracker updatePendingPurchaseFlag - allPendingIds = $allPendingIds - pendingPurchaseFlag = $pendingPurchaseFlag")
    }

    /** Result of fetching active purchases for a single product type. */
    private data class PurchasesPerState(
        val active: Set<String>,
        val pending: Set<String>?,
        val purchased: Set<String>,
    )
}
