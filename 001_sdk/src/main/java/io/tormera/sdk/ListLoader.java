/*
 * Suspending loadAll that yields a List of T through the given Continuation.
 */
package io.tormera.sdk;

import java.util.List;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ListLoader<T> {
    @Nullable
    Object loadAll(@NotNull Continuation<? super List<T>> continuation);
}
