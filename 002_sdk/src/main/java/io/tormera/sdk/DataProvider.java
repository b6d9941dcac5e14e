package io.tormera.sdk;

import java.util.List;
import java.util.Map;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DataProvider extends ValueProvider<List<? extends Map<String, Object>>> {

    /**
     * force is untyped and the continuation raw, so the result type is unchecked here.
     */
    @Nullable
    Object fetchRecords(Object force, @NotNull Continuation continuation);
}
