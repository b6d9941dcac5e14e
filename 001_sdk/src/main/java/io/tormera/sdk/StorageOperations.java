/*
 * Storage contract with an enabled check, id list add and remove, a suspending read of stored ids
 * as a Set, and advertising update, callback, delete and save calls that take a BillingManager2
 * state.
 */
package io.tormera.sdk;

import androidx.annotation.WorkerThread;

import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StorageOperations {

    boolean isEnabled();

    void addIds(@NotNull List<String> ids);

    void removeIds(@NotNull List<String> ids);

    /**
     * A Set result, so duplicate ids collapse to one entry.
     */
    @Nullable
    Object getStoredIds(@NotNull Continuation<? super Set<String>> $completion);

    /**
     * updateAdvertising and deleteAdvertising are marked for worker threads; saveAdvertising
     * carries no such mark.
     */
    @WorkerThread
    @Nullable
    Object updateAdvertising(@NotNull BillingManager2 state,
                             @NotNull Continuation<? super Unit> $completion);

    /**
     * Not suspending, and the product type may be null.
     */
    void setAdvertisingCallback(@NotNull BillingManager2 state,
                                @Nullable TormeraProductType productType);

    @WorkerThread
    @Nullable
    Object deleteAdvertising(@NotNull BillingManager2 state,
                             @NotNull Continuation<? super Unit> $completion);

    @Nullable
    Object saveAdvertising(@NotNull BillingManager2 state,
                           @NotNull Continuation<? super Unit> $completion);
}
