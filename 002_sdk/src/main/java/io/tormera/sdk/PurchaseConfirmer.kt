/*
 * Drives each cached purchase record through acknowledgement and consumption on the billing
 * client, saving its progress in the product cache and reporting success or failure as analytics
 * events. confirmPurchase handles one new purchase and retryAllConfirmations replays every cached
 * record; both funnel into confirmCachedPurchase. A mutex-guarded set of tokens in progress
 * ensures one confirmation per token at a time, and whichever caller claimed a token must release
 * it afterwards. After each batch, the listener is told once if any confirmed record is a
 * consumable.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingResult
import io.tormera.sdk.AnalyticEventMeta.PurchaseEvents.PurchaseAnalyticData
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class PurchaseConfirmer(
    private val cache: ProductCache,
    val client: BillingManager2,
    private val analytics: AdSession,
    private val listener: ConfirmationListener,
    private val ioDispatcher: CoroutineDispatcher,
    val logger: Logger
) {
    /**
     * Tokens whose confirmation is running; read and changed only while holding mutex.
     */
    private val pendingTokens = mutableSetOf<String>()
    private val mutex = Mutex()

    /**
     * Runs confirmation again for every record still in the cache, such as ones left unfinished by
     * an earlier run.
     */
    suspend fun retryAllConfirmations() {
        val cachedPurchases = cache.data.purchaseRecords()
        if (cachedPurchases.isEmpty()) {
            return
        }
        logger.debug("retryPurchaseConfirmation - size = ${cachedPurchases.size}")
        // Takes a snapshot so the loop is unaffected by confirmCachedPurchase storing or removing
        // records in the same cache.
        val records = cachedPurchases.values.toList() // Copy list
        val result = records.mapNotNull { record ->
            val isConsumable = confirmCachedPurchase(record)
            // A non-null result means this call claimed the token, so it releases it; null means
            // another caller owns it and will release it. Only records that returned true are
            // kept.
            isConsumable?.also {
                mutex.withLock {
                    pendingTokens.remove(record.purchaseToken)
                }
            }?.takeIf { it }?.let {
                record
            }
        }
        onConsumablesFound(result)
    }

    /**
     * Confirms one purchase, creating its cache record first when none exists yet.
     */
    suspend fun confirmPurchase(product: TormeraPurchasedProduct) {
        val productId = product.id
        val purchaseToken = product.purchaseToken
        // Without a token there is nothing to confirm or key the cache by, so only a failure event
        // with reason missing_purchase_token is sent.
        if (purchaseToken == null) {
            logger.error("confirmPurchase - productId = $productId, purchase token is null")
            productEventData(productId, null).toMap().plus(
                mapOf(
                    "purchase_token" to "",
                    "reason" to "missing_purchase_token",
                    "detailed_reason" to ""
                )
            ).also {
                analytics.track(
                    AnalyticsEvent(
                        name = "purchase_confirm_failed",
                        payload = it,
                        priority = EventPriority.HIGHEST
                    )
                )
            }
            return
        }
        val cachedRecord = cache.data.purchaseRecords()[purchaseToken]
        // A new record starts at INITIAL and needs the product's type already in the cache; the !!
        // throws if it is missing. It is stored before confirming because confirmCachedPurchase
        // reads its state from the cache, not from this object.
        val purchaseRecord = cachedRecord
            ?: PurchaseRecord(
                productId = productId,
                type = cache.data.productTypes()[productId]!!,
                purchaseToken = purchaseToken,
                state = ConfirmationStatus.INITIAL
            ).also {
                cache.storeRecord(it.copy())
            }
        val isConsumable = confirmCachedPurchase(purchaseRecord)
        // Releases the token only if this call claimed it, matching the check in
        // retryAllConfirmations.
        isConsumable?.also {
            mutex.withLock {
                pendingTokens.remove(purchaseToken)
            }
        }
        onConsumablesFound(listOfNotNull(purchaseRecord.takeIf { isConsumable == true }))
    }

    /**
     * Returns:
     *
     * null = a confirmation for this purchase token is already in progress.
     *
     * false = a confirmation was attempted but failed, the record was already removed OR state is DONE.
     *
     * true = the purchase was confirmed.
     */
    private suspend fun confirmCachedPurchase(record: PurchaseRecord): Boolean? {
        val purchaseToken = record.purchaseToken
        // Checking and adding under one lock stops two callers from both claiming the same token.
        mutex.withLock {
            if (pendingTokens.contains(purchaseToken)) {
                logger.debug("confirmPurchase - already in progress, $record")
                return null
            } else {
                pendingTokens.add(purchaseToken)
            }
        }
        // Works on a copy so the cached record changes only through storeRecord after each step
        // succeeds.
        var state: PurchaseRecord = cache.data.purchaseRecords()[purchaseToken]?.copy() ?: run {
            logger.debug("confirmPurchase - already confirmed and removed, token = $purchaseToken")
            return false
        }
        logger.debug("confirmPurchase - confirmPurchase = $state")

        if (state.state == ConfirmationStatus.DONE) {
            return false
        }

        // Example: a consumable at INITIAL is acknowledged, saved as ACKNOWLEDGED, then consumed
        // and saved as DONE; a record cached as ACKNOWLEDGED skips straight to consumption, and a
        // non-consumable ends at DONE after acknowledgement alone.
        if (state.state == ConfirmationStatus.INITIAL) {
            // A recoverable result counts as no result, so the acknowledgement is tried again.
            val confirmResult = RetryHelper.retryWithExponentialBackoff(logger, 5, 1000L, 10000L) {
                withContext(ioDispatcher) {
                    PurchaseConfirmCoroutine(AcknowledgePurchaseLambda(this@PurchaseConfirmer, purchaseToken)::invoke, this@PurchaseConfirmer)()
                }
            }
            // 0 is the Play Billing OK code; anything else, including null, goes to
            // handleConfirmError.
            if (confirmResult?.responseCode == 0) {
                state.state = if (state.type == ProductType2.CONSUMABLE) {
                    ConfirmationStatus.ACKNOWLEDGED
                } else {
                    ConfirmationStatus.DONE
                }
                cache.storeRecord(state.copy())
            } else {
                handleConfirmError(state, confirmResult)
                return false
            }
        }

        if (state.state != ConfirmationStatus.DONE) {
            // Consumption is retried with the same backoff settings as acknowledgement.
            val consumeResult = RetryHelper.retryWithExponentialBackoff(logger, 5, 1000L, 10000L) {
                withContext(ioDispatcher) {
                    PurchaseConfirmCoroutine(ConsumePurchaseLambda(this@PurchaseConfirmer, purchaseToken), this@PurchaseConfirmer)()
                }
            }
            if (consumeResult?.responseCode == 0) {
                state.state = ConfirmationStatus.DONE
                cache.storeRecord(state.copy())
            } else {
                handleConfirmError(state, consumeResult)
                return false
            }
        }

        logger.info("confirmPurchase - purchase confirmed")
        // Only reached once the record is DONE, so the success event is sent once per completed
        // confirmation.
        purchaseEventData(state).toMap().plus(
            mapOf(
                "purchase_token" to purchaseToken
            )
        ).also {
            analytics.track(
                AnalyticsEvent(
                    name = "purchase_confirmed",
                    payload = it,
                    priority = EventPriority.HIGHEST
                )
            )
        }
        return true
    }

    private suspend fun handleConfirmError(state: PurchaseRecord, result: BillingResult?) {
        // A null result sends no event and keeps the record cached, so a later
        // retryAllConfirmations tries it again.
        if (result == null) return
        val reason = result.getResponseCodeName()
        purchaseEventData(state).toMap().plus(
            mapOf(
                "purchase_token" to (state.purchaseToken ?: ""),
                "reason" to reason,
                "detailed_reason" to (result.debugMessage ?: "")
            )
        ).also {
            analytics.track(
                AnalyticsEvent(
                    name = "purchase_confirm_failed",
                    payload = it,
                    priority = EventPriority.HIGHEST
                )
            )
        }
        // A failing non-null result drops the record, so it is not retried.
        cache.removeRecord(state)
    }

    private fun purchaseEventData(purchase: PurchaseRecord): EventData {
        return productEventData(purchase.productId, purchase.type)
    }

    private fun productEventData(productId: String, productType: ProductType2?): PurchaseAnalyticData {
        // True when the cache holds no product details or a null collection.
        val noProductDetails = cache.data.productDetails().isNullOrEmpty()
        return EventData(
            productId,
            productType?.toBillingType(),
            true,
            true,
            noProductDetails,
            false
        )
    }

    /**
     * Calls the listener at most once per batch, however many consumables it holds.
     */
    private fun onConsumablesFound(purchases: List<PurchaseRecord>) {
        purchases.firstOrNull { it.type == ProductType2.CONSUMABLE }?.also {
            listener.onConsumablePurchaseConfirmed()
        }
    }
}
