/*
 * Wraps the billing client's callback-based purchase history and product details queries as
 * suspend functions. Each call suspends in suspendCancellableCoroutine and starts the asynchronous
 * query. The library's callback then resumes the coroutine through resumeSafely with a
 * BillingResultWrapper holding the response and its list. The raw BillingResult is handed back
 * unchecked, so callers must inspect its response code themselves.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

internal class BillingQueryClient(
    private val billingClient: BillingClient,
    private val logger: LogTagHolder
) : BillingQueries {

    @Throws(BillingException::class)
    override suspend fun queryPurchaseHistory(productType: ProductType): BillingResultWrapper<PurchaseHistoryRecord> =
        suspendCancellableCoroutine { continuation: CancellableContinuation<BillingResultWrapper<PurchaseHistoryRecord>> ->
            billingClient.queryPurchaseHistoryAsync(productType.toPurchaseHistoryParams()) { billingResult: BillingResult, purchaseHistoryRecords: List<PurchaseHistoryRecord>? ->
                val converted = BillingResultWrapper(
                    billingResult = billingResult,
                    data = purchaseHistoryRecords ?: emptyList<PurchaseHistoryRecord>()
                )
                continuation.resumeSafely(converted)
            }
        }

    @Throws(BillingException::class)
    override suspend fun queryProductDetails(
        products: List<AdReference>,
        queryProductDetailsParams: QueryProductDetailsParams
    ): BillingResultWrapper<ProductDetails> {
        // The callback's list goes into the wrapper as delivered, without the null fallback used
        // for purchase history.
        return suspendCancellableCoroutine { continuation: CancellableContinuation<BillingResultWrapper<ProductDetails>> ->
            billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult: BillingResult, productDetailsList: List<ProductDetails> ->
                continuation.resumeSafely(
                    BillingResultWrapper(
                        billingResult = billingResult,
                        data = productDetailsList
                    )
                )
            }
        }
    }
}
