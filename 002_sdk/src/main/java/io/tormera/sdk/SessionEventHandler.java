/*
 * Adds three suspend calls to ValueProvider, each keyed by an AdFlowSource. handleStart and
 * handleEnd complete with Unit, and fetchState yields a Capabilities value.
 */
package io.tormera.sdk;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SessionEventHandler extends ValueProvider {
    @Nullable
    Object handleStart(@NotNull AdFlowSource adFlowSource, @NotNull Continuation<? super Unit> continuation);

    @Nullable
    Object fetchState(@NotNull AdFlowSource adFlowSource, @NotNull Continuation<? super Capabilities> continuation);

    @Nullable
    Object handleEnd(@NotNull AdFlowSource adFlowSource, @NotNull Continuation<? super Unit> continuation);
}
