/*
 * Defines reward storage for Advertising lists. Three getters return all, claimed and pending
 * rewards synchronously. Save, remove and clear are suspend-style calls whose Object result is
 * either Unit or a coroutine suspension marker.
 */
package io.tormera.sdk;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AssetManager extends Startable {
    @Nullable
    Object clearRewards(@NotNull Continuation<? super Unit> continuation);

    @NotNull
    List<Advertising> getClaimedRewards();

    @NotNull
    List<Advertising> getPendingRewards();

    @NotNull
    List<Advertising> getRewards();

    @Nullable
    Object removeRewards(@NotNull List<Advertising> list, @NotNull Continuation<? super Unit> continuation);

    @Nullable
    Object saveRewards(@NotNull List<Advertising> list, @NotNull Continuation<? super Unit> continuation);
}
