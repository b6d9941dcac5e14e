/*
 * Wraps a Play Billing client so callers can connect, query product details, purchases and
 * purchase history, and start a purchase flow from suspend code. reconnect starts the connection
 * and passes each setup or disconnect result to the caller's callback. maybeRetryConnection then
 * schedules delayed reconnects for retryable codes, using retryCount and retryScheduled, which
 * persist across attempts. Product details and history go through billingSource, while purchases
 * and the billing flow use billingClient directly, so each field must be assigned before its calls
 * are used. Purchase updates from Play are forwarded to purchaseListener on ioDispatcher.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Wrapper around [BillingClient] that exposes a suspend-friendly API.
 */
internal class BillingManager2(
    val appContext: Context,
    val breathMonitor: BreathMonitor,
    private val purchaseListener: BillingPurchasesListener,
    private val analytics: AdSession,
    internal val logger: Logger,
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : PurchasesUpdatedListener {

    /**
     * Set once the client is built; null means billing is not connected.
     */
    var billingClient: BillingClient? = null
    /**
     * Backs queryProductDetails and queryPurchaseHistory; when null, both throw SdkException2 even
     * if billingClient is set.
     */
    var billingSource: BillingQueryService? = null
    var breathSubscription: Subscription? = null
    private val maxRetries = 3
    /**
     * Counts scheduled retries in the current failing streak; it goes back to 0 after a success, a
     * non-retryable code or exhaustion.
     */
    private val retryCount = AtomicInteger(0)
    /**
     * Set to true only when maybeRetryConnection launches a delayed retry, and cleared on every
     * other outcome, including a null client and a thrown exception.
     */
    internal val retryScheduled = AtomicBoolean(false)

    /**
     * Establishes an IAP connection to Play Store billing.
     */
    suspend fun reconnect(callback: suspend (ReconnectionResult) -> Unit): ReconnectionResult {
        // The coroutine resumes with the first result from this attempt only; any retry scheduled
        // from here runs in its own coroutine and reports only through callback.
        return suspendCancellableCoroutine { continuation ->
            logger.d("reconnect - attempt = ${retryCount.get()}")
            try {
                val client = billingClient
                // A null client fails at once with -34 and schedules no retry.
                if (client == null) {
                    retryScheduled.set(false)
                    continuation.resumeSafely(
                        ReconnectionResult(
                            ConnectionEvent.ON_CONNECTION_FAILED,
                            -34,
                            "Client not initialized"
                        )
                    )
                } else {
                    client.startConnection(object : BillingClientStateListener {
                        override fun onBillingSetupFinished(result: BillingResult) {
                            // Listener callbacks are moved onto ioDispatcher so the suspend
                            // callback and the retry logic can run there.
                            CoroutineScope(ioDispatcher).launch {
                                logger.d("reconnect - onBillingSetupFinished = $result")
                                // statusCode carries Play's responseCode, so maybeRetryConnection
                                // decides from the real code; for example, NETWORK_ERROR becomes
                                // ON_CONNECTION_FAILED and is retried.
                                val event = if (result.responseCode == BillingClient.BillingResponseCode.OK)
                                    ConnectionEvent.ON_CONNECTED
                                else
                                    ConnectionEvent.ON_CONNECTION_FAILED
                                val connectionResult =
                                    ReconnectionResult(event, result.responseCode, result.debugMessage)
                                // Here the callback sees the result before a retry is scheduled;
                                // in the disconnect branch below, the retry is scheduled first.
                                callback(connectionResult)
                                maybeRetryConnection(connectionResult, callback)
                                continuation.resumeSafely(connectionResult)
                            }

                        }

                        override fun onBillingServiceDisconnected() {
                            CoroutineScope(ioDispatcher).launch {
                                logger.d("reconnect - onBillingServiceDisconnected")
                                // -33 is in maybeRetryConnection's retry list, so a disconnect
                                // always qualifies for a retry while under the limit.
                                val connectionResult = ReconnectionResult(
                                    ConnectionEvent.ON_CONNECTION_FAILED,
                                    -33,
                                    "Billing service disconnected"
                                )
                                maybeRetryConnection(connectionResult, callback)
                                callback(connectionResult)
                                continuation.resumeSafely(connectionResult)
                            }
                        }
                    })
                }
            } catch (exception: Exception) {
                // A thrown exception is tracked as purchase_client_failed and resolves with -35;
                // no retry is attempted.
                retryScheduled.set(false)
                analytics.trackEvent(
                    AnalyticEventMeta(
                        "purchase_client_failed", mapOf(
                            "reason" to "failed_to_connect",
                            "detailed_reason" to (exception.message ?: "")
                        )
                    ),
                    null, null, null
                )
                continuation.resumeSafely(
                    ReconnectionResult(
                        ConnectionEvent.ON_CONNECTION_FAILED,
                        -35,
                        "Client error: ${exception.message}"
                    )
                )
            }
        }
    }

    /**
     * Decides from the status code and retryCount whether to start another reconnect after a
     * delay, passing the same callback on so later attempts still report to the caller.
     */
    private fun maybeRetryConnection(
        result: ReconnectionResult, callback: suspend (ReconnectionResult) -> Unit
    ) {
        logger.d("maybeRetryBillingServiceConnectionAsync - result = $result")
        // Response codes worth another connection attempt; -33 is a service disconnect
        val shouldRetry = result.statusCode in listOf(
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.NETWORK_ERROR,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.ERROR,
            -33
        )

        // With maxRetries at 3, counts 0, 1 and 2 allow a retry; at 3 the streak is treated as
        // exhausted.
        val underLimit = retryCount.get() < maxRetries

        when {
            shouldRetry && underLimit -> {
                retryScheduled.set(true)
                val attempt = retryCount.incrementAndGet()
                // The delay grows with the attempt number and is truncated to whole seconds:
                // attempt 1 gives 1.5 → 1 s, attempt 2 gives 3 s, attempt 3 gives 4.5 → 4 s.
                val backoffSeconds = (attempt * 1.5).toLong()
                CoroutineScope(ioDispatcher).launch {
                    logger.d("maybeRetryBillingServiceConnectionAsync - scheduling retry in $backoffSeconds seconds")
                    delay(backoffSeconds * 1000)
                    // The returned result is ignored; outcomes of this attempt reach the caller
                    // only through callback, and a further retry may follow.
                    reconnect(callback)
                }
            }

            shouldRetry -> {
                logger.d("maybeRetryBillingServiceConnectionAsync - exhausted retries")
                // Resetting lets a later failure start a fresh run of up to three retries.
                retryCount.set(0)
                retryScheduled.set(false)
            }

            else -> {
                logger.d("maybeRetryBillingServiceConnectionAsync - no retry needed")
                retryCount.set(0)
                retryScheduled.set(false)
            }
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // Each update is launched in a new scope on ioDispatcher, so this override returns without
        // waiting for purchaseListener.
        CoroutineScope(ioDispatcher).launch {
            purchaseListener.onPurchasesUpdated(result, purchases)
        }
    }

    suspend fun queryProductDetails(products: List<TypedIdentifier>): IapQueryResult<ProductDetails> {
        // Each identifier becomes one Product entry, taking its id and its type converted by
        // toProductTypeString.
        val productList = products.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it.id)
                .setProductType(it.type.toProductTypeString())
                .build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
        // The params are built before this check, so a missing billingSource throws only after
        // that work.
        val source =
            billingSource ?: throw SdkException2("Client not initialized")
        // Both the original identifiers and the built params are passed to billingSource.
        return source.queryProductDetails(products, params)
    }

    suspend fun queryPurchases(productType: ProductType): IapQueryResult<Purchase> {
        return suspendCancellableCoroutine { continuation ->
            val params = QueryPurchasesParams.newBuilder()
                .setProductType(productType.toProductTypeString())
                .build()

            // Unlike queryProductDetails, a missing client does not throw here; the continuation
            // is resumed through resumeWithNotInitialized and no query runs.
            val client = billingClient
            if (client == null) {
                continuation.resumeWithNotInitialized()
                return@suspendCancellableCoroutine
            }

            // The Play result and purchase list are wrapped unchanged in IapQueryResult.
            client.queryPurchasesAsync(
                params
            ) { result, purchases ->
                continuation.resumeSafely(
                    IapQueryResult(result, purchases)
                )
            }
        }
    }

    suspend fun queryPurchaseHistory(productType: ProductType): IapQueryResult<PurchaseHistoryRecord> {
        return billingSource?.queryPurchaseHistory(productType)
            ?: throw SdkException2("Client not initialized")
    }

    fun launchBillingFlow(
        activity: Activity, productDetails: ProductDetails, offerToken: String?
    ): BillingResult {
        // The returned BillingResult reports only whether the flow could start; the purchase
        // outcome later arrives through onPurchasesUpdated.
        val client = billingClient ?: throw SdkException2("Client not initialized")
        val paramsList = buildList {
            BillingFlowParams.ProductDetailsParams.newBuilder().apply {
                setProductDetails(productDetails)
                // An offer token is applied only to subscription products; for other product types
                // it is ignored, as it is when null.
                if (productDetails.productType == BillingClient.ProductType.SUBS && offerToken != null)
                    setOfferToken(offerToken)
            }.build().let(::add)
        }

        val billingFlowParams = BillingFlowParams.newBuilder().apply {
            setProductDetailsParamsList(paramsList)

            // Account and profile ids come from the global TormeraAds settings and are set only
            // when non-null.
            val purchaseIdentity = TormeraAds.settings.purchaseIdentity
            purchaseIdentity.obfuscatedAccountId?.also(::setObfuscatedAccountId)
            purchaseIdentity.obfuscatedProfileId?.also(::setObfuscatedProfileId)
        }.build()

        return client.launchBillingFlow(activity, billingFlowParams)
    }
}
