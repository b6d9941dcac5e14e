/*
 * Wraps the billing client's callback queries as suspend functions: each call suspends in
 * suspendCancellableCoroutine, starts the async query, and its listener resumes the coroutine with
 * the billing result and item list packed in an IapQueryResult. Both methods log the request and
 * the raw callback result.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.suspendCancellableCoroutine

internal class BillingQueries(
    private val billingClient: BillingClient,
    private val logger: Logger,
) : BillingQueryService {
    override suspend fun queryPurchaseHistory(type: ProductType): IapQueryResult<PurchaseHistoryRecord> = suspendCancellableCoroutine { continuation ->
        logger.v("[v7] getPurchaseHistory - $type")

        // ProductType is mapped to the client's type string before the query starts.
        billingClient.queryPurchaseHistoryAsync(
            type.toProductTypeString(),
            PurchaseHistoryResponseListener { billingResult, purchases ->
                logger.v("[v7] getPurchaseHistory result: $billingResult purchases: $purchases")
                // A null purchase list is turned into an empty one, so callers always get a list
                // alongside the result.
                continuation.resumeSafely(IapQueryResult(billingResult, purchases.orEmpty()))
            },
        )
    }

    override suspend fun queryProductDetails(
        productsIdentifiers: List<TypedIdentifier>,
        queryParams: QueryProductDetailsParams,
    ): IapQueryResult<ProductDetails> = suspendCancellableCoroutine { continuation ->
        logger.v("[v7] queryProductDetailsAsync")
        billingClient.queryProductDetailsAsync(queryParams) { billingResult, productDetailsList ->
            logger.v("[v7] queryProductDetailsAsync result: $billingResult, list: $productDetailsList")
            continuation.resumeSafely(IapQueryResult(billingResult, productDetailsList))
        }
    }
}
