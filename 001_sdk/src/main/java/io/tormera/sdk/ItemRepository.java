/*
 * Store of AdData items that is read without suspending, as all items or as the pending or expired
 * subsets, and changed through suspending insert, delete and clear calls; it also acts as a
 * Callback.
 */
package io.tormera.sdk;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ItemRepository extends Callback {

    @NotNull
    List<AdData> getItems();

    @Nullable
    Object insertItems(@NotNull List<AdData> items,
                       @NotNull Continuation<? super Unit> $completion);

    @Nullable
    Object deleteItems(@NotNull List<AdData> items,
                       @NotNull Continuation<? super Unit> $completion);

    @NotNull
    List<AdData> getPending();

    @NotNull
    List<AdData> getExpired();

    /**
     * Empties the store and resumes with Unit once done.
     */
    @Nullable
    Object clearAll(@NotNull Continuation<? super Unit> $completion);

}
