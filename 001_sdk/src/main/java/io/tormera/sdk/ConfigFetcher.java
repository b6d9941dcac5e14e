package io.tormera.sdk;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suspends until a LocalAsset for the given asset is available.
 */
public interface ConfigFetcher {
    @Nullable
    Object fetch(@NotNull AdAsset configRequest, @NotNull Continuation<? super @NotNull LocalAsset> continuation);
}
