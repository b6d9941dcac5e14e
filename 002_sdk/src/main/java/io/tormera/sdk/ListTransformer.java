/*
 * A suspend step that takes a list of Advertising and completes with a non-null list of
 * Advertising.
 */
package io.tormera.sdk;

import java.util.List;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ListTransformer {
    @Nullable
    Object transform(@NotNull List<Advertising> list, @NotNull Continuation<? super @NotNull List<Advertising>> continuation);
}
