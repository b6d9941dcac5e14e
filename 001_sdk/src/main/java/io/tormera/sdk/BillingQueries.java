/*
 * Suspending billing lookups: product details for a list of AdReference items with prepared query
 * params, and purchase history for one ProductType2. Each result arrives through the Continuation
 * wrapped in BillingResultWrapper, and either call may throw SdkException2.
 */
package io.tormera.sdk;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.List;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BillingQueries {

    /**
     * Returns Object because a suspending call can return a suspension marker; the real result is
     * delivered through $completion.
     */
    @Nullable
    Object queryProductDetails(@NotNull List<? extends AdReference> products,
                               @NotNull QueryProductDetailsParams queryParams,
                               @NotNull Continuation<? super BillingResultWrapper<ProductDetails>> $completion) throws SdkException2;

    @Nullable
    Object queryPurchaseHistory(@NotNull ProductType2 productType,
                                @NotNull Continuation<? super BillingResultWrapper<PurchaseHistoryRecord>> $completion) throws SdkException2;

}
