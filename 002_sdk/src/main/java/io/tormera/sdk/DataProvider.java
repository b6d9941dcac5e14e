/*
 * The interface is generic over a record type. fetchRecords suspends once per record and completes
 * with Unit, while getRecords synchronously returns a non-null list of string-keyed maps.
 */
package io.tormera.sdk;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DataProvider<T> {

    /**
     * Suspend call that counts one record.
     */
    @Nullable
    Object fetchRecords(T record, @NotNull Continuation<? super Unit> continuation);

    @NotNull
    List<? extends Map<String, Object>> getRecords();
}
