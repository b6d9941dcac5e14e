package io.tormera.sdk;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Fetcher {

    /**
     * Suspend fetch returning an HttpResponse; it may throw FetchException.
     */
    @Nullable
    Object fetch(@NotNull RequestData requestData, @NotNull Continuation<? super HttpResponse> $completion) throws FetchException;

}
