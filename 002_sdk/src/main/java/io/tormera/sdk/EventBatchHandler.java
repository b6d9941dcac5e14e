/*
 * Receives a list of analytic events in one suspending call; the Object return follows Kotlin's
 * suspend convention and may be the suspension marker.
 */
package io.tormera.sdk;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface EventBatchHandler {
   @Nullable
   Object handleEvents(@NotNull List<AnalyticEvent> events, @NotNull Continuation<? super Unit> continuation);
}
