/*
 * Runs one in-app purchase through the shared BillingManager. It claims the manager's purchasing
 * flag, records the listener and request, and sends a purchase_initiated event. It then fetches
 * product details, launches the billing flow and suspends on a CompletableDeferred that it stores
 * on the manager for another party to complete. A network_error result triggers exactly one
 * relaunch. The finally block clears the listener, the request and the flag on every exit after
 * the claim, so a later call can start.
 */
package io.tormera.sdk

import android.app.Activity
import com.android.billingclient.api.BillingClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope

internal class MakeInAppPurchase(
    private val purchaseManager: BillingManager,
    private val request: ProductInfo,
    private val onResult: (AnalyticEventMeta) -> Unit,
    private val activity: Activity
) {
    suspend operator fun invoke(): Result = coroutineScope {
        purchaseManager.logger.d("makeInAppPurchase - productId = ${request.productId}, productType = ${request.productType}")
        // getAndSet(true) claims the flag atomically. This early return sits before the try, so
        // the finally block does not reset a flag that another running purchase owns.
        if (purchaseManager.purchasing.getAndSet(true)) {
            purchaseManager.logger.d("makeInAppPurchase - already in progress - productId = ${request.productId}, productType = ${request.productType}")
            return@coroutineScope Result.Error(
                error = "alredy_in_progress",
                detailedReason = "Purchase already in progress"
            )
        }

        // Both stay on the manager only for the length of this call; the finally block sets them
        // back to null.
        purchaseManager.eventListener = onResult
        purchaseManager.lastRequest = request

        val purchaseData = purchaseManager.buildPurchaseData(request.productId, request.productType)
        purchaseManager.sendEvent(AnalyticEventMeta(
            eventName = "purchase_initiated",
            params = purchaseData.toAnalyticsMap(),
            priority = Priority.HIGHEST
        ))

        try {
            val productDetails = purchaseManager.productDetailsRepository.fetchProductDetails(request)
            if (productDetails == null) {
                purchaseManager.logger.d("makeInAppPurchase - no product details - productId = ${request.productId}, productType = ${request.productType}")
                // Prefers the recorded outcome of the last fetch for this type and ID. With no
                // record and a ready client, the result is built from code -39; with no record and
                // no ready client, it uses -38.
                val fetchBillingResultData = purchaseManager.productCache.fetchState.lastFetchResults[request.productType]?.get(request.productId)
                // -39: client connected but no details were found, -38: client not connected
                val defaultBillingResultCode = if (purchaseManager.billingConnection.billingClient?.isReady == true) -39 else -38
                val responseCode = fetchBillingResultData?.code ?: defaultBillingResultCode
                val responseMessage = fetchBillingResultData?.message

                return@coroutineScope purchaseManager.buildPurchaseResult(
                    responseCode, responseMessage, request.productId, request.productType
                )
            }

            // first() throws on an empty offers list, and the catch block turns that into a
            // purchase_exception error.
            val offerToken = request.offers.first().offerToken
            val pendingResult = CompletableDeferred<Result>()
            // The deferred is published before launching, so whatever completes it can find it
            // once the flow is running.
            purchaseManager.pendingResult.set(pendingResult)

            val launchResult = purchaseManager.billingConnection.launchBillingFlow(activity, productDetails, offerToken)
            if (launchResult.responseCode != BillingClient.BillingResponseCode.OK) {
                // compareAndSet clears the slot only if it still holds this call's deferred, so a
                // newer one is left alone.
                purchaseManager.pendingResult.compareAndSet(pendingResult, null)
                return@coroutineScope purchaseManager.buildPurchaseResult(
                    launchResult.responseCode, launchResult.debugMessage, request.productId, request.productType
                )
            }

            purchaseManager.logger.d("makeInAppPurchase - success - productId = ${request.productId}")
            // A launch code of OK only means the flow started. The real outcome arrives when the
            // stored deferred is completed.
            val result = pendingResult.await()

            // Only one retry is made; a second network_error from the retry is returned unchanged.
            if (result is Result.Error && result.error == "network_error") {
                purchaseManager.logger.d("makeInAppPurchase - network error, retrying")
                val pendingResultRetry = CompletableDeferred<Result>()
                // A new deferred is needed because the first one has already been completed.
                purchaseManager.pendingResult.set(pendingResultRetry)

                val launchResultRetry = purchaseManager.billingConnection.launchBillingFlow(activity, productDetails, offerToken)
                if (launchResultRetry.responseCode != BillingClient.BillingResponseCode.OK) {
                    purchaseManager.pendingResult.compareAndSet(pendingResultRetry, null)
                    return@coroutineScope purchaseManager.buildPurchaseResult(
                        launchResultRetry.responseCode, launchResultRetry.debugMessage, request.productId, request.productType
                    )
                }

                purchaseManager.logger.d("makeInAppPurchase - success - productId = ${request.productId}")
                return@coroutineScope pendingResultRetry.await()
            }

            return@coroutineScope result
        } catch (e: Exception) {
            // Exceptions from fetching, launching or awaiting are logged, then reported both as a
            // purchase_failed event and as the returned Result.Error.
            purchaseManager.logger.w(e, "makeInAppPurchase - exception - productId = ${request.productId}")
            // An exception without a message is reported as "Unknown error".
            val errorMessage = e.message ?: "Unknown error"
            val failedPurchaseData = purchaseManager.buildPurchaseData(request.productId, request.productType)
            purchaseManager.sendEvent(
                AnalyticEventMeta(
                    eventName = "purchase_failed",
                    params = failedPurchaseData.toAnalyticsMap() + mapOf(
                        "reason" to "purchase_exception",
                        "detailed_reason" to errorMessage
                    ),
                    priority = Priority.HIGHEST
                )
            )
            return@coroutineScope Result.Error(
                error = "purchase_exception",
                detailedReason = errorMessage
            )
        } finally {
            purchaseManager.eventListener = null
            purchaseManager.lastRequest = null
            purchaseManager.purchasing.set(false)
        }
    }
}
