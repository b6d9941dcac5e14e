package io.tormera.sdk;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Fetcher {

    /**
     * Suspend fetch returning an HttpResponse; it may throw AdException.
     */
    @Nullable
    Object fetch(@NotNull HttpRequest requestData, @NotNull Continuation<? super HttpResponse> $completion) throws AdException;

}
