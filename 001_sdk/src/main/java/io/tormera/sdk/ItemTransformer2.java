/*
 * Suspending transform from one list of advertising items to another, with the result delivered
 * through the Continuation.
 */
package io.tormera.sdk;

import java.util.List;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ItemTransformer2 {
    @Nullable
    Object transform(@NotNull List<Advertising> list, @NotNull Continuation<? super List<Advertising>> continuation);
}
