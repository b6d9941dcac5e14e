/*
 * Single suspend-style transform from one TypedIdentifier list to another. The Object result is
 * either the list or a suspension marker from the Continuation.
 */
package io.tormera.sdk;

import java.util.List;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ListTransformer2 {
    @Nullable
    Object transform(@NotNull List<? extends TypedIdentifier> list, @NotNull Continuation<? super List<? extends TypedIdentifier>> continuation);
}
