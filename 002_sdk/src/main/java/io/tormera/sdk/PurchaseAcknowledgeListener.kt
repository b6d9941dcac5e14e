/*
 * Bridges the Play Billing acknowledge callback to a coroutine by resuming the waiting
 * continuation with the BillingResult through resumeSafely.
 */
package io.tormera.sdk

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CancellableContinuation

class PurchaseAcknowledgeListener(
    private val continuation: CancellableContinuation<BillingResult>,
) : AcknowledgePurchaseResponseListener {
    override fun onAcknowledgePurchaseResponse(it: BillingResult) {
        continuation.resumeSafely(it)
    }
}
