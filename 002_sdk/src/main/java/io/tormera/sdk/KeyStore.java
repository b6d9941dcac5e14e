/*
 * Declares a set of string keys that loads asynchronously and changes by list, an enabled check,
 * and per-BillingClient2 callback and event operations. Methods that take a Continuation follow
 * the Kotlin convention: the result reaches cont, and the returned Object is either that result or
 * a suspension marker. persistEvent is annotated to run on a worker thread.
 */
package io.tormera.sdk;

import androidx.annotation.WorkerThread;

import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface KeyStore {
    @Nullable
    Object loadKeys(@NotNull Continuation<? super Set<String>> cont);

    void addKeys(@NotNull List<String> keys);

    void removeKeys(@NotNull List<String> keys);

    boolean isEnabled();

    void setCallback(@NotNull BillingClient2 billingClient, @Nullable ProductDetails2 callback);

    @WorkerThread
    @Nullable
    Object persistEvent(@NotNull BillingClient2 billingClient, @NotNull Continuation<? super Unit> cont);

    @Nullable
    Object removeEvent(@NotNull BillingClient2 billingClient, @NotNull Continuation<? super Unit> cont);
}
