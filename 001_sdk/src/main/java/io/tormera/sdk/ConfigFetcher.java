package io.tormera.sdk;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suspends until a ConfigResponse for the given request is available.
 */
public interface ConfigFetcher {
    @Nullable
    Object fetch(@NotNull ConfigRequest configRequest, @NotNull Continuation<? super ConfigResponse> continuation);
}
