/*
 * Contract for billing-library lookups, one for purchase history and one for product details.
 */
package io.tormera.sdk;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.List;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

/**
 * Both calls are suspend functions that return IapQueryResult wrappers and may throw SdkException2.
 */
public interface BillingQueryService {
   /**
    * Looks up purchase history for a single product type.
    */
   Object queryPurchaseHistory(@NotNull TormeraProductType productType, @NotNull Continuation<? super IapQueryResult<PurchaseHistoryRecord>> continuation) throws SdkException2;

   /**
    * Takes the products to look up together with billing-library params built by the caller.
    */
   Object queryProductDetails(@NotNull List<? extends TypedIdentifier> productList, @NotNull QueryProductDetailsParams params, @NotNull Continuation<? super IapQueryResult<ProductDetails>> continuation) throws SdkException2;
}
