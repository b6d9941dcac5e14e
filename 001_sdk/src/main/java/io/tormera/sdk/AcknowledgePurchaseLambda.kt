/*
 * Turns the billing client's callback-based acknowledgePurchase into a suspending call. The
 * continuation is wrapped in an AcknowledgeResponseListener, and that listener is the callback
 * passed to the client.
 */
package io.tormera.sdk

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Acknowledges a purchase with the given purchase token
 */
internal class AcknowledgePurchaseLambda(
    private val manager: PurchaseConfirmer,
    private val token: String,
) {
    suspend operator fun invoke(): BillingResult = suspendCancellableCoroutine { continuation ->
        val params = AcknowledgePurchaseParams
            .newBuilder()
            .setPurchaseToken(token)
            .build()
        val listener = AcknowledgeResponseListener(continuation)

        // The client is read from the confirmer on each invoke. When it is null, the continuation
        // is resumed through resumeWithNotInitialized and no request is sent.
        val client = manager.client.billingClient
        if (client == null) {
            continuation.resumeWithNotInitialized()
        } else {
            client.acknowledgePurchase(params, listener)
        }
    }
}
