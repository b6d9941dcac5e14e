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
 * Tracks the purchase state reported by Google Play Billing.
 *
 * This manager:
 * - Fetches and caches the active purchases of every product type.
 * - Provides the product ids of all cached active purchases in [loadKeys].
 * - Updates these caches and persists them through [purchaseCache] during purchase events or initialization.
 * - Tracks pending and Tormera-initiated purchases to tell whether unhandled pending purchases exist.
 */
internal class PurchaseManager(
    private val purchaseCache: ProductDataStore,
    private val isUnityEnvironment: () -> Boolean,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher
) : ActivePurchasesCache {

    private val mutex = Mutex()
    // true after a successful fetch of the type, false after a failed one, null before any fetch
    private val dirtyTypes = mutableMapOf<ProductType, Boolean?>().apply {
        // Seeding every type with null makes the first all-types pass fetch each type.
        ProductType.values().forEach { this[it] = null }
    }
    private var productsByType: MutableMap<ProductType, Set<String>>? = purchaseCache.loadState().productsByType()
    private var lastFetchTime = -1L
    private val fetching = AtomicBoolean(false)

    /**
     * Holds data related to purchases state
     */
    internal data class PurchasesPerState(
        val active: Set<String>,
        val pending: Set<String>?
    )

    // region Synchronize pending and initiated purchases for handling resolved&acknowleged pending purchases

    // Synchronization lock
    private val stateLock = Any()

    // Pending products grouped by type
    private val pendingProductsByType = mutableMapOf<ProductType, Set<String>>()

    // Pending products received after Tormera's PurchasesUpdateListener
    private val pendingProductIds = mutableSetOf<String>()

    // Products initiated from Tormera's flows
    private val initiatedProductIds = mutableSetOf<String>()

    /**
     * Flag indicating if the manager currently holds any pending purchases
     */
    @Volatile
    private var hasPendingPurchases = false

    // endregion

    override val isEnabled: Boolean
        get() = isUnityEnvironment() && hasPendingPurchases

    /**
     * Retrieves all cached active purchase product IDs across all product types.
     *
     * @return Set of unique product IDs representing all active purchases, or null if the
     * internal cache has not yet been populated.
     */
    override suspend fun loadKeys(): Set<String>? = mutex.withLock {
        // Ids shared by several types appear once, in type order. Returns null while no map exists
        // yet.
        productsByType?.flatMapTo(LinkedHashSet()) { it.value }
    }

    override fun addKeys(productIds: List<String>) {
        "onPendingPurchase - productIds = $productIds".also {
            logger.v(this, it) }

        // Track products discovered via PurchasesUpdateListener.onPurchasesUpdated
        synchronized(stateLock) {
            // These ids count as pending until an all-types fetch finds them pending in no type.
            pendingProductIds.addAll(productIds)
            updatePendingState()
        }
    }

    override fun removeKeys(productIds: List<String>) {
        "onTormeraInitiatedPurchase - productIds = $productIds".also {
            logger.v(this, it) }

        // Track products initiated by Tormera's billing flow
        synchronized(stateLock) {
            // Initiated ids are removed from the pending set when deciding whether pending
            // purchases exist.
            initiatedProductIds.addAll(productIds)
            updatePendingState()
        }
    }

    override fun setCallback(client: BillingClient2, type: ProductType?) {
        // getAndSet claims the flag atomically. A request made while a fetch is running is
        // dropped, not queued.
        if (fetching.getAndSet(true)) {
            "fetchActivePurchasesAsync - type = $type - SKIPPED".also { logger.v(this, it) }
            return
        }
        "fetchActivePurchasesAsync - type = $type".also { logger.v(this, it) }
        if (type != null) {
            CoroutineScope(ioDispatcher).launch {
                try {
                    fetchTypePurchases(client, type)
                } finally {
                    // Reset in finally so a thrown fetch cannot block every later fetch.
                    fetching.set(false)
                    "fetchActivePurchasesAsync - type = $type - END".also { logger.v(this@PurchaseManager, it) }
                }
            }
        } else {
            // Fetch all product types in background
            CoroutineScope(ioDispatcher).launch {
                try {
                    fetchPurchasesForAllTypes(client)
                } finally {
                    fetching.set(false)
                }
            }
        }
    }

    /**
     * Refreshes the purchase caches on demand.
     *
     * Once purchase data is cached, a refresh runs at most every 20 minutes and in background;
     * without cached data the fetch is awaited. Nothing is started while a fetch is running.
     */
    @WorkerThread
    override suspend fun persistEvent(client: BillingClient2) {
        "Started fetching active purchases on-demand: productsByType.isNull = ${productsByType == null}".also {
            logger.v(this@PurchaseManager, it)
        }

        // Read before any fetch starts. Without cached data the caller waits for the fetch,
        // otherwise it runs in the background.
        val isEagerFetch = productsByType == null

        val shouldStartFirstFetch = if (fetching.get()) {
            "Skip fetching active purchases on-demand: reason = fetching".also {
                logger.v(this@PurchaseManager, it) }
            false
        } else if (lastFetchTime < 0) {
            "fetchTypePurchases ready to run".also {
                logger.v(this@PurchaseManager, it) }
            // The time is taken when the fetch starts, so the 20-minute interval counts from the
            // start, not from completion.
            lastFetchTime = System.currentTimeMillis()
            true
        } else if (productsByType == null) {
            "fetchTypePurchases ready to run".also {
                logger.v(this@PurchaseManager, it) }
            lastFetchTime = System.currentTimeMillis()
            true
        } else {
            // Only skip if we already have purchase data to serve
            val updateFrequencyMs = 1200000L
            val timeElapfromLast = System.currentTimeMillis() - lastFetchTime
            if (timeElapfromLast < updateFrequencyMs) {
                "Skip fetching active purchases on-demand: [${timeElapfromLast / 60000} minutes] < [${updateFrequencyMs / 60000} minutes]".also {
                    logger.v(this@PurchaseManager, it) }
                false
            } else {
                "Refresh active purchases on-demand: Has [${timeElapfromLast / 60000} minutes] passed?".also {
                    logger.v(this@PurchaseManager, it) }
                lastFetchTime = System.currentTimeMillis()
                true
            }
        }
        if (shouldStartFirstFetch) {
            if (isEagerFetch) {
                // fetching was only read above, so removeEvent claims the flag itself and returns
                // at once if another fetch took it first.
                removeEvent(client)
            } else {
                logger.v(message = "Lazy fetch of active purchases started (First event)", target = this)
                CoroutineScope(ioDispatcher).launch {
                    removeEvent(client)
                }
            }
        }
    }

    /**
     * Re-fetches active purchases from Google Play to ensure cache accuracy.
     *
     * Skipped while another fetch holds the shared atomic flag.
     */
    override suspend fun removeEvent(client: BillingClient2) {
        "fetchPurchasesForAllTypes invoked".also { logger.v(this, it) }
        if (fetching.getAndSet(true)) {
            "fetchPurchasesForAllTypes - FETCHING (already)".also { logger.v(this, it) }
            return
        }
        try {
            fetchPurchasesForAllTypes(client)
        } finally {
            fetching.set(false)
        }
    }

    /**
     * Executes the actual data fetching for all product types.
     *
     * Types without a successful fetch so far are fetched first. When every type reports its
     * pending purchases, pending product ids that are no longer pending are dropped.
     */
    suspend fun fetchPurchasesForAllTypes(client: BillingClient2) {
        val undiscoveredTypes = mutableListOf<Map.Entry<ProductType, Boolean?>>()
        val discoveredTypes = mutableListOf<Map.Entry<ProductType, Boolean?>>()
        // Types whose last fetch failed or never ran (false or null) are ordered before types that
        // already succeeded.
        for (entry in dirtyTypes) {
            if (entry.value == true) {
                undiscoveredTypes.add(entry)
            } else {
                discoveredTypes.add(entry)
            }
        }
        val dirtyTypes = discoveredTypes + undiscoveredTypes
        val fetchList = dirtyTypes.map { it.key }

        // Every type is fetched before the results are checked, because map does not stop early,
        // so one failed type does not skip the rest.
        val pendingProductsResolved = fetchList.map { type ->
            fetchTypePurchases(client, type)
        }
        // Only when the pending purchases of every type are known
        if (pendingProductsResolved.all { it }) {
            synchronized(stateLock) {
                val allCurrentPendingIds = pendingProductsByType.values.flatten().toSet()
                // Keep only product IDs that are truly pending across all types
                pendingProductIds.retainAll(allCurrentPendingIds)
                updatePendingState()
            }
        } else {
            "fetchPurchases - is NOT fully completed".also { logger.v(this, it) }
        }
        "fetchPurchases - COMPLETE".also {
            logger.v(this, it) }
    }

    /**
     * Fetches the latest active purchases for a specific product type and updates the local cache.
     *
     * The in-memory cache is updated under the mutex; the data is persisted outside of the lock.
     *
     * @return true if the pending purchases of the type were retrieved, false otherwise
     * (including when the fetch throws).
     */
    suspend fun fetchTypePurchases(client: BillingClient2, type: ProductType): Boolean {
        try {
            val fetchState = fetchActivePurchasesPerType(client, type)
            val mappedActivePurchases = fetchState.active
            "fetchPurchases - ActivePurchases = ${mappedActivePurchases}, BillingResult = ${fetchState.pending}".also {
                logger.v(this, it) }
            dirtyTypes[type] = true
            mutex.withLock {
                productsByType?.let {
                    it[type] = mappedActivePurchases
                } ?: run {
                    val inactives = mapOf(
                        type to mappedActivePurchases
                    )
                    productsByType = inactives.toMutableMap()
                }
            }
            // Null pending leaves the previous pending set of this type in place.
            if (fetchState.pending != null) {
                synchronized(stateLock) {
                    pendingProductsByType[type] = fetchState.pending
                    updatePendingState()
                }
            }
            // Persist outside of the lock
            purchaseCache.saveActivePurchases(type, mappedActivePurchases)
            // True only when pending data came back, so the non-recoverable error path returns
            // false even though the cache was updated.
            return fetchState.pending != null
        } catch (e: Exception) {
            "fetchPurchases - $type - FAIL: e=$e".also {
                logger.v(PurchaseManager@ this, it) }
            // The cached set of this type stays as it was, and the type is fetched first on the
            // next all-types pass.
            dirtyTypes[type] = false
        }
        return false
    }

    /**
     * Queries the billing client for the purchases of the given type.
     *
     * @throws Exception when the billing response is not OK but recoverable.
     */
    suspend fun fetchActivePurchasesPerType(client: BillingClient2, type: ProductType): PurchasesPerState {
        "fetchActivePurchasesPerType - type = $type".also {
            logger.v(this, it) }
        val purchasesResult = client.queryPurchases(type)
        val billingResult = purchasesResult.billingResult
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            "fetchActivePurchasesPerType - failed - response = $billingResult".also {
                logger.v(PurchaseManager@ this, it) }
            // A recoverable error throws, so fetchTypePurchases marks the type false and keeps its
            // cached set. Any other error returns an empty active set with null pending, which
            // replaces the cached set with an empty one and leaves the pending set of the type as
            // it was.
            return if (billingResult.isRecoverable) {
                throw Exception("Retry when possible")
            } else {
                PurchasesPerState(emptySet(), null)
            }
        }
        val purchases = purchasesResult.items
        // Pending purchases are included in the active set as well.
        val activeProductIds = purchases.flatMap { it.products }.toSet()
        val pendingResults = purchases.filter {
            it.purchaseState == Purchase.PurchaseState.PENDING
        }
        val ids = pendingResults.flatMap {
            it.products
        }.toSet()
        return PurchasesPerState(activeProductIds, ids)
    }

    /**
     * Callers hold stateLock, since this reads all three pending and initiated collections.
     */
    private fun updatePendingState() {
        // Example: pending {a, b} with initiated {a} gives true; once initiated is {a, b}, it
        // gives false.
        val allPendingPids = pendingProductsByType.values.flatten().toSet() + pendingProductIds
        // Has pending purchases if there are pending products that haven't been acknowledged by Tormera yet
        hasPendingPurchases = allPendingPids
            .minus(initiatedProductIds)
            .isNotEmpty()

        "updatePendingState - pendingProductIds = $allPendingPids".also {
            logger.v(this, it) }
    }
}
