/*
 * Receives Play Billing purchase updates as a suspend call. The BillingResult carries the response
 * code, and the purchase list may be null.
 */
package io.tormera.sdk;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BillingPurchasesListener {
    @Nullable
    Object onPurchasesUpdated(@NotNull BillingResult result, @Nullable List<? extends Purchase> purchases, @NotNull Continuation<? super Unit> continuation);
}
