package io.tormera.sdk;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RequestExecutor {
    /**
     * Result arrives through cont. Failures may surface as NetworkError.
     */
    @Nullable
    Object execute(@NotNull HttpRequest request, @NotNull Continuation<? super HttpResponse> cont) throws NetworkError;
}
