/*
 * Wraps the Play Billing acknowledgePurchase callback into one suspending call that returns its
 * BillingResult, building the parameters from the single purchase token.
 */
package io.tormera.sdk

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.suspendCancellableCoroutine

internal class AcknowledgePurchaseLambda(
    private val client: PurchaseConfirmer,
    private val purchaseToken: String,
) {
    suspend operator fun invoke(): BillingResult = suspendCancellableCoroutine { continuation ->
        val acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()
        // The listener gets the continuation. If billingClient is null, the call is skipped and
        // the coroutine resumes through resumeWithNotInitialized.
        client.client.billingClient?.acknowledgePurchase(
            acknowledgePurchaseParams,
            PurchaseAcknowledgeListener(continuation),
        ) ?: continuation.resumeWithNotInitialized()
    }
}
