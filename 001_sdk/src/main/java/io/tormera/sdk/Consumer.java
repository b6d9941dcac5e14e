/*
 * Suspending single-value sink; accept takes one value and resumes its Continuation with Unit.
 */
package io.tormera.sdk;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Consumer<T> {

    @Nullable
    Object accept(T value, @NotNull Continuation<? super Unit> $completion);

}
