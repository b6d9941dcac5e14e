/*
 * Implements the billing query service over a BillingClient. Purchase history is answered locally
 * with response code -36 and an empty list, without calling the client. Product details are
 * fetched by looking up queryProductDetailsAsync and its listener interface by name at runtime. A
 * dynamic proxy stands in for that listener and turns its callback into the coroutine's result.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.QueryProductDetailsParams
import java.lang.reflect.Proxy
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

internal class BillingDataSourceImpl(
    private val billingClient: BillingClient,
    private val logger: Logger
) : BillingQueryService {

    @Throws(SdkException2::class)
    override suspend fun queryPurchaseHistory(productType: ProductType): IapQueryResult<PurchaseHistoryRecord> {
        val billingResult = BillingResult.newBuilder()
            .setResponseCode(-36)
            .setDebugMessage("Billing version 8")
            .build()
        return IapQueryResult(billingResult, emptyList())
    }

    /**
     * Calls queryProductDetailsAsync through reflection, passing a proxied listener.
     */
    @Throws(SdkException2::class)
    override suspend fun queryProductDetails(
        list: List<TypedIdentifier>,
        params: QueryProductDetailsParams
    ): IapQueryResult<ProductDetails> = suspendCancellableCoroutine { cont ->
        val clientClass = billingClient::class.java
        // Resolved by name at runtime; Class.forName throws ClassNotFoundException if the class
        // cannot be loaded.
        val listenerInterface = Class.forName("com.android.billingclient.api.ProductDetailsResponseListener")
        
        val queryMethod = clientClass.getMethod(
            "queryProductDetailsAsync", QueryProductDetailsParams::class.java, listenerInterface
        )
        
        val listener = createListenerProxy(cont)
        
        // The coroutine stays suspended until the proxy receives onProductDetailsResponse and
        // resumes it.
        queryMethod.invoke(billingClient, params, listener)
    }

    fun createListenerProxy(
        cont: CancellableContinuation<IapQueryResult<ProductDetails>>
    ): Any {
        val classLoader = BillingDataSourceImpl::class.java.classLoader
        val interfaceClass = Class.forName("com.android.billingclient.api.ProductDetailsResponseListener")

        return Proxy.newProxyInstance(classLoader, arrayOf(interfaceClass)) { _, method, args ->
            if (method.name == "onProductDetailsResponse") {
                val billingResult = args!![0] as BillingResult
                // The second argument's product list is read through its getProductDetailsList
                // getter by reflection, and filterIsInstance drops any element that is not
                // ProductDetails.
                val result = args[1]!!.javaClass.getMethod("getProductDetailsList").invoke(args[1]) as List<*>
                
                val details = result.filterIsInstance<ProductDetails>()
                cont.resumeSafely(IapQueryResult(billingResult, details))
            }
            null
        }
    }
}
