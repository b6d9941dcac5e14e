/*
 * Suspending call that resolves an AdAsset into a LocalAsset delivered through the continuation.
 */
package io.tormera.sdk;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SuspendingRequestHandler {
   @Nullable
   Object fetch(@NotNull AdAsset asset, @NotNull Continuation<? super LocalAsset> continuation);
}
