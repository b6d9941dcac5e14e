/*
 * Suspending batch write of AnalyticEvent entries that resumes with Unit; the Object return may be
 * a suspension marker instead of a result.
 */
package io.tormera.sdk;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for persisting list of entries
 */
public interface EntryPersister {

    @Nullable
    Object persistEntries(@NotNull List<AnalyticEvent> entries,
                          @NotNull Continuation<? super Unit> $completion);
}
