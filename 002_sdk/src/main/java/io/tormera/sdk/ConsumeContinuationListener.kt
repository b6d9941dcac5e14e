/*
 * Bridges a consume callback into a suspended coroutine: when the consume finishes, the billing
 * result and purchase token are passed back together as an IapQueryInfoSingle.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import kotlinx.coroutines.CancellableContinuation

internal class ConsumeContinuationListener(
    private val continuation: CancellableContinuation<IapQueryInfoSingle<String>>,
) : ConsumeResponseListener {

    override fun onConsumeResponse(
        result: BillingResult,
        token: String,
    ) {
        continuation.resumeSafely(IapQueryInfoSingle(result, token))
    }
}
