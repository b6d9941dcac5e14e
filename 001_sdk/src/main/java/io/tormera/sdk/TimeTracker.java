/*
 * Suspending time sync: syncTime takes an optional timestamp and resolves to a Long, and reset
 * completes with Unit.
 */
package io.tormera.sdk;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TimeTracker {
    @Nullable
    Object reset(@NotNull Continuation<? super Unit> continuation);

    @Nullable
    Object syncTime(@Nullable Long timestamp, @NotNull Continuation<? super Long> continuation);
}
