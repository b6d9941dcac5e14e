/*
 * Suspending map from one list of AdReference items to another, with the result delivered through
 * the Continuation.
 */
package io.tormera.sdk;

import java.util.List;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ItemTransformer {

    @Nullable
    Object transform(@NotNull List<? extends AdReference> items,
                     @NotNull Continuation<? super List<? extends AdReference>> $completion);

}
