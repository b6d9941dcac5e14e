/*
 * Consumes a purchase token through the Play Billing client as a suspend function, turning the
 * callback-based consumeAsync into a single awaited BillingResult.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import kotlinx.coroutines.suspendCancellableCoroutine

// A lambda class for handling consume purchase
internal class ConsumePurchaseLambda(
    private val owner: PurchaseConfirmer,
    private val purchaseToken: String
) : suspend () -> BillingResult {
    override suspend operator fun invoke(): BillingResult {
        val billingClient = owner.client.billingClient

        // Suspends until ConsumeContinuationListener or resumeWithNotInitialized resumes the
        // continuation; cancelling the caller cancels the wait.
        val iapQueryInfoSingle = suspendCancellableCoroutine<IapQueryInfoSingle<String>> { continuation ->
            val params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()
            // A null billing client skips consumeAsync and goes straight to
            // resumeWithNotInitialized.
            if (billingClient != null) {
                billingClient.consumeAsync(params,
                    ConsumeContinuationListener(continuation))
            } else { continuation.resumeWithNotInitialized() }
        }
        return iapQueryInfoSingle.billingResult
    }
}
