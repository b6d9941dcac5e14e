/*
 * Keeps one PurchaseStorageData object in memory and applies every change to it while holding a
 * single Mutex. After each change it writes the whole object back through accept, which reassigns
 * the holder's purchase property. The suspend methods are serialized by the mutex, but get and
 * accept take no lock. Several updates only touch per-type maps or lists that already exist, and a
 * missing type is skipped without error.
 */
package io.tormera.sdk

import androidx.compose.runtime.internal.StabilityInferred
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@StabilityInferred(parameters = 0)
internal class ProductCache(val storage: PurchaseStorageHolder) : ValueProvider<PurchaseStorageData>, ValueConsumer<PurchaseStorageData> {
    private val mutex = Mutex()

    /**
     * Read once at construction, so later assignments to storage.purchase made elsewhere are not
     * seen here. Each save writes this same instance back.
     */
    private val data = storage.purchase

    override fun get(): PurchaseStorageData = data
    /**
     * The parameter shadows the field. Internal callers pass the field itself, so each call
     * re-saves the object they just mutated.
     */
    override fun accept(data: PurchaseStorageData) {
        storage.purchase = data
    }

    suspend fun appendIds(ids: List<String>) {
        mutex.withLock {
            // A null list is replaced by a new list copied from ids. An existing list gets ids
            // appended with no duplicate check, unlike addId.
            data.pastPurchaseProductIds = data.pastPurchaseProductIds?.apply { addAll(ids) } ?: ids.toMutableList()
            accept(data)
        }
    }

    suspend fun addId(id: String) {
        mutex.withLock {
            // Saving happens only when the id is new, so repeated calls with the same id write
            // nothing.
            if (!data.pastAdvertisedPurchaseProductIds.contains(id)) {
                data.pastAdvertisedPurchaseProductIds.add(id)
                accept(data)
            }
        }
    }

    suspend fun addIdsToKey(key: ProductType, ids: List<String>) {
        mutex.withLock {
            // When no list exists for key, the ids are dropped, but the data is still saved.
            data.nonFetchedPurchaseProducts[key]?.addAll(ids)
            accept(data)
        }
    }

    suspend fun clearKey(key: ProductType) {
        mutex.withLock {
            data.nonFetchedPurchaseProducts[key]?.clear()
            accept(data)
        }
    }

    suspend fun storeProductDetails(details: List<ProductDetails>) {
        // An empty list returns before taking the lock, so nothing is saved.
        if (details.isEmpty()) return
        mutex.withLock {
            details.forEach {
                val info = it.toProductInfo()
                val cache: MutableMap<String, ProductInfo>? = data.cachedPurchasedProducts[info.type]
                if (cache != null) {
                    cache[info.id] = info
                } else {
                    // Skips only this detail and continues with the next one, so products whose
                    // type has no cache map are not stored.
                    return@forEach
                }
            }
            accept(data)
        }
    }

    suspend fun mergeIdMap(map: Map<ProductType, List<String>>) {
        mutex.withLock {
            // Keys with no existing list are skipped. Ids are appended without removing
            // duplicates.
            map.forEach { (key, v) ->
                data.knownPurchaseProducts[key]?.addAll(v) ?: return@forEach
            }
            accept(data)
        }
    }

    suspend fun storeItems(items: Map<String, ProductType2>) {
        mutex.withLock {
            for (entry in items) {
                // An existing entry under the same key is overwritten.
                data.manifestPurchaseProductInfo[entry.key] = entry.value
            }
            accept(data)
        }
    }

    suspend fun storeResults(results: List<TypedIdentifier>, result: IapQueryResult<ProductDetails>) {
        mutex.withLock {
            results.forEach { id ->
                val billingResult = result.billingResult
                // A successful query that did not return this product is recorded as code -37
                val errRes = if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && result.items.none { it.productId == id.id }) {
                    LastProductFetchBillingResult(
                        code = -37,
                        message = null,
                    )
                } else {
                    LastProductFetchBillingResult(
                        code = billingResult.responseCode,
                        message = billingResult.debugMessage.ifEmpty { null },
                    )
                }

                val cache: MutableMap<String, LastProductFetchBillingResult>? = data.lastProductFetchBillingResultPerProduct[id.type]
                if (cache != null) {
                    cache[id.id] = errRes
                } else {
                    return@forEach
                }
            }
            accept(data)
        }
    }

    suspend fun putIdSet(key: ProductType, ids: Set<String>) {
        mutex.withLock {
            // Replaces any earlier set for key with a copy of ids rather than merging into it.
            data.activePurchaseProductids = data.activePurchaseProductids?.apply { put(key, ids.toMutableSet()) } ?: mutableMapOf(key to ids.toMutableSet())
            accept(data)
        }
    }

    suspend fun storeBillingConfig(config: BillingConfig2) {
        mutex.withLock {
            data.billingConfig = config
            accept(data)
        }
    }

    suspend fun storePurchase(purchase: PurchaseRecord) {
        mutex.withLock {
            // Keyed by purchase token, so storing a record with the same token replaces the
            // earlier one. removePurchase also looks up by token only.
            data.nonConfirmedPurchases[purchase.purchaseToken] = purchase
            accept(data)
        }
    }

    suspend fun removePurchase(purchase: PurchaseRecord) {
        mutex.withLock {
            data.nonConfirmedPurchases.remove(purchase.purchaseToken)
            accept(data)
        }
    }

    /**
     * Marks the purchase history as queried, so the history sync runs once per install.
     */
    suspend fun flush() {
        mutex.withLock {
            data.pastPurchasesQueried = true
            accept(data)
        }
    }
}
