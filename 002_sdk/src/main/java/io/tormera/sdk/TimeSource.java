/*
 * getTimestamp suspends until it yields a Long, and syncTime suspends and completes with Unit,
 * both in Kotlin's continuation style.
 */
package io.tormera.sdk;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TimeSource {
    @Nullable
    Object getTimestamp(@NotNull Continuation<? super Long> continuation);

    @Nullable
    Object syncTime(@NotNull Continuation<? super Unit> continuation);
}
