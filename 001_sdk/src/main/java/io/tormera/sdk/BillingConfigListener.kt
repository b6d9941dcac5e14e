/*
 * Turns the billing library's callback for the billing configuration into a resumed coroutine,
 * wrapping the response and the possibly null config into one BillingConfigResult.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CancellableContinuation

class BillingConfigListener(
    private val continuation: CancellableContinuation<BillingConfigResult<BillingConfig?>>
) :
    BillingConfigResponseListener {

    override fun onBillingConfigResponse(
        billingResult: BillingResult,
        billingConfig: BillingConfig?
    ) {
        // Resumes through resumeSafely and passes the config on as given, including null.
        continuation.resumeSafely(
            BillingConfigResult(
                billingResult = billingResult,
                config = billingConfig
            )
        )
    }
}
