/*
 * Turns the Play Billing config callback into a suspended coroutine's result. It resumes the
 * coroutine with the result and a config that may be null.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CancellableContinuation

internal class BillingConfigListener(
    private val continuation: CancellableContinuation<IapQueryInfoSingle<BillingConfig>>
) : BillingConfigResponseListener {
    override fun onBillingConfigResponse(
        billingResult: BillingResult,
        config: BillingConfig?
    ) {
        // The response code and the config travel together, so callers must check both.
        continuation.resumeSafely(
            IapQueryInfoSingle(billingResult, config)
        )
    }
}
