/*
 * Loads a list of T through a Kotlin suspend call; the Object returned is the result or the
 * suspension marker.
 */
package io.tormera.sdk;

import java.util.List;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AsyncListProvider<T> {
    @Nullable
    Object loadAll(@NotNull Continuation<? super List<T>> continuation);
}
