/*
 * Runs one in-app purchase through the shared manager and uses the manager's isRestoring flag so
 * only one purchase runs at a time. run stores the callback, product and request on the manager
 * and tracks purchase_initiated. It then fetches product details and hands them to launch, and its
 * finally block clears that shared state whatever the outcome. launch stores a CompletableDeferred
 * in manager.pendingResult and, when the billing flow starts with OK, suspends until something
 * completes it.
 */
package io.tormera.sdk

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import kotlinx.coroutines.CompletableDeferred

internal class InAppPurchaseFlow(
    private val manager: InAppPurchaseManager,
    private val purchaseRequest: ProductInfo,
    private val callback: (AnalyticEventMeta) -> Unit,
    private val tracker: AdProductIds?,
    private val activity: Activity
) {
    suspend fun run(): MonetizationResult {
        // getAndSet returns the old value, so a concurrent second call sees true and returns an
        // error before the try. Its finally never runs, so it cannot clear the first caller's
        // state or release its flag.
        if (manager.isRestoring.getAndSet(true)) {
            return PermissionResult.Error("alredy_in_progress", "Purchase already in progress")
        }
        // These fields stay set for the whole purchase so the manager's outcome handling can read
        // them.
        manager.eventListener = callback
        manager.currentProduct = purchaseRequest
        manager.currentRequest = tracker

        val eventData = manager.createEventData(purchaseRequest.productId, purchaseRequest.productType)
        manager.trackEvent(
            AnalyticEventMeta(
                name = "purchase_initiated",
                payload = eventData.toAnalyticData(),
                priority = EventPriority.HIGHEST
            )
        )

        return try {
            val details = manager.productDetailsFetcher.fetch(purchaseRequest)

            if (details != null) {

                val firstAttempt = launch(details)
                // Only the exact code "network_error" gets a retry, and the second attempt's
                // result is returned as is, even if it fails again.
                val isNetworkError = firstAttempt is PermissionResult.Error &&
                        firstAttempt.error == "network_error"
                // A network error gets one more attempt
                if (isNetworkError) {
                    launch(details)
                } else {
                    firstAttempt
                }
            } else {
                // No product details: report the cached status for this product, if any
                val cache = manager.cache.statusStore.statusesByType[purchaseRequest.productType]
                val status = cache?.get(purchaseRequest.productId)
                // With no cached status the code comes from client readiness: a ready client gives
                // -39, and a client that is not ready or null gives -38.
                val billingResponse = manager.billingConnection.billingClient
                manager.handlePurchaseState(
                    status?.responseCode
                        ?: if (billingResponse?.isReady == true) -39
                        else -38,
                    status?.debugMessage,
                    purchaseRequest.productId,
                    purchaseRequest.productType
                )

            }

        } catch (e: Exception) {
            // An exception from fetching or launching is tracked as purchase_failed and returned
            // as a purchase_exception error rather than thrown. A null message becomes "Unknown
            // error".
            val errorMsg = e.message ?: "Unknown error"
            val eventData = manager.createEventData(purchaseRequest.productId, purchaseRequest.productType)
            manager.trackEvent(
                AnalyticEventMeta(
                    name = "purchase_failed",
                    payload = eventData.toAnalyticData() + ("reason" to "purchase_exception") + ("detailed_reason" to errorMsg),
                    priority = EventPriority.HIGHEST
                )
            )
            PermissionResult.Error("purchase_exception", errorMsg)
        } finally {
            manager.eventListener = null
            manager.currentProduct = null
            manager.currentRequest = null
            // The flag is released last so a new purchase cannot start and then have its fields
            // wiped by this cleanup.
            manager.isRestoring.set(false)
        }
    }

    private suspend fun launch(
        details: ProductDetails
    ): MonetizationResult {
        // first() throws on an empty offers list, and run's catch reports that as
        // purchase_exception.
        val offerToken = purchaseRequest.offers.first().offerToken

        val deferred = CompletableDeferred<MonetizationResult>()
        // The deferred is stored before the flow launches, so the result can reach it through the
        // manager.
        manager.pendingResult.set(deferred)
        val result = manager.billingConnection.launchBillingFlow(activity, details, offerToken)
        return if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            deferred.await()
        } else {
            // On a failed launch the slot is cleared only if it still holds this deferred, which
            // leaves any newer one in place.
            manager.pendingResult.compareAndSet(deferred, null)
            manager.handlePurchaseState(
                result.responseCode,
                result.debugMessage,
                purchaseRequest.productId,
                purchaseRequest.productType
            )
        }
    }
}
