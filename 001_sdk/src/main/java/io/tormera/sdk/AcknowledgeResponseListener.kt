/*
 * Turns the callback-based purchase acknowledgement into a suspending call: a coroutine hands its
 * continuation to this listener, and the billing result passed to the callback resumes it.
 */
package io.tormera.sdk

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CancellableContinuation

/** Forwards Google Play acknowledge callback to a coroutine continuation. */
internal class AcknowledgeResponseListener(
    private val continuation: CancellableContinuation<BillingResult>
) : AcknowledgePurchaseResponseListener {
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        continuation.resumeSafely(billingResult)
    }
}
