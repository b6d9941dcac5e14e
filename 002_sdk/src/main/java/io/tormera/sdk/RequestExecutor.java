package io.tormera.sdk;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

public interface RequestExecutor {
    /**
     * Result arrives through cont. Failures may surface as AdException.
     */
    Object execute(@NotNull HttpRequest request, @NotNull Continuation<? super HttpResponse> cont) throws AdException;
}
