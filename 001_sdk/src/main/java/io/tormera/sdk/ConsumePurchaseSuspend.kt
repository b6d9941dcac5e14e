/*
 * Consumes a purchase token as a suspending call by wrapping the billing client's callback-based
 * consumeAsync in a cancellable coroutine and returning only the BillingResult.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import kotlinx.coroutines.suspendCancellableCoroutine

internal class ConsumePurchaseSuspend(
    private val billingHolder: BillingManager,
    private val purchaseToken: String,
) : suspend () -> BillingResult {
    override suspend fun invoke(): BillingResult {
        val billingResponse = suspendCancellableCoroutine<BillingResponse> { continuation ->
            val billingClientWrapper = billingHolder.clientWrapper
            // The client is read from the wrapper each time the call runs, so a disconnected
            // client is detected before any params are built.
            val billingClient = billingClientWrapper.billingClient
            if (billingClient == null) {
                // No billing client connected: resume with a failure result
                resumeWithMissingClient(continuation)
                return@suspendCancellableCoroutine
            }

            val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()

            // The continuation is handed to the listener, so this coroutine stays suspended until
            // the asynchronous consume reports back through it.
            billingClient.consumeAsync(consumeParams, ConsumeResultListener(continuation))
        }
        return billingResponse.billingResult
    }
}
