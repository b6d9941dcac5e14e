/*
 * Ad unit lookup by id, through a synchronous non-null cached read or a suspending load.
 */
package io.tormera.sdk;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AdUnitRepository {
    @NotNull
    AdUnit getCachedAdUnit(@NotNull String adUnitId);

    @Nullable
    Object loadAdUnit(@NotNull String adUnitId, @NotNull Continuation<? super AdUnit> continuation);
}
