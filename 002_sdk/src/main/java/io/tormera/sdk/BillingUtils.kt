/*
 * Extension helpers around the Play Billing library. They fail a waiting coroutine when the client
 * isn't set up, sort response codes into recoverable or not, and turn codes into short names. They
 * also map the SDK's product types to billing product types and purchase-history queries.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryPurchaseHistoryParams
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

/**
 * Resumes with SdkException2 only while the continuation is still open. If another resume happens
 * between the check and the call, the resulting IllegalStateException is swallowed, so a second
 * resume does nothing.
 */
fun <T> CancellableContinuation<T>.resumeWithNotInitialized() {
    val throwable = SdkException2("Client not initialized")
    try {
        if (!isCompleted) {
            resumeWithException(throwable)
        }
    } catch (ignored: IllegalStateException) { // the continuation may already have been resumed
    }
}

val BillingResult.isRecoverable: Boolean
    get() = responseCode.isRecoverableResponseCode()

/**
 * Only ERROR, SERVICE_DISCONNECTED, SERVICE_UNAVAILABLE and NETWORK_ERROR give true. For example,
 * USER_CANCELED or DEVELOPER_ERROR give false.
 */
fun Int.isRecoverableResponseCode(): Boolean =
    this in listOf(
        BillingClient.BillingResponseCode.ERROR,
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
        BillingClient.BillingResponseCode.NETWORK_ERROR
    )

fun BillingResult.getResponseCodeName(): String =
    responseCode.getResponseCodeName()

/**
 * Any code that is neither one of the named constants nor one of the four negative values falls
 * through to "unknown".
 */
fun Int.getResponseCodeName(): String = when (this) {
    BillingClient.BillingResponseCode.OK -> "ok"
    BillingClient.BillingResponseCode.USER_CANCELED -> "user_canceled"
    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "service_unavailable"
    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "billing_unavailable"
    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "item_unavailable"
    BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "developer_error"
    BillingClient.BillingResponseCode.ERROR -> "error"
    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "item_already_owned"
    BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "item_not_owned"
    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "service_disconnected"
    BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "feature_not_supported"
    BillingClient.BillingResponseCode.NETWORK_ERROR -> "network_error"
    -36 -> "feature_deprecated"
    -38 -> "billing_not_ready"
    -37 -> "product_data_for_type_missing"
    -39 -> "unknown_billing_issue"
    else -> "unknown"
}

/**
 * CONSUMABLE maps to in-app products and AUTO_RENEWABLE to subscriptions. This when has no else
 * branch, so any new ProductType value must be added here before the code compiles.
 */
fun ProductType.toProductTypeString(): String =
    when (this) {
        ProductType.CONSUMABLE -> BillingClient.ProductType.INAPP
        ProductType.AUTO_RENEWABLE -> BillingClient.ProductType.SUBS
    }

/**
 * Query parameters for the purchase history of this product type.
 */
fun ProductType.toPurchaseHistoryParams(): QueryPurchaseHistoryParams =
    QueryPurchaseHistoryParams.newBuilder().setProductType(toProductTypeString()).build()
