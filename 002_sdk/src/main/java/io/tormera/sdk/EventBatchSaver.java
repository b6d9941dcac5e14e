package io.tormera.sdk;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface EventBatchSaver {
    /**
     * Lists are typed Advertising and Reward; each method suspends and completes with Unit.
     */
    @Nullable
    Object saveEvents(@NotNull List<Advertising> events, @NotNull Continuation<? super Unit> continuation);

    @Nullable
    Object saveMetrics(@NotNull List<Reward> rewards, @NotNull Continuation<? super Unit> continuation);

    @Nullable
    Object flush(@NotNull Continuation<? super Unit> continuation);
}
