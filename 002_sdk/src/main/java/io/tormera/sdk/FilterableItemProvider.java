package io.tormera.sdk;

import java.util.List;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public interface FilterableItemProvider extends ValueProvider<List<? extends Advertising>> {
    /**
     * Returns a non-null list holding the Advertising items the predicate accepts.
     */
    @NotNull
    List<Advertising> filter(@NotNull Function1<Advertising, Boolean> predicate);
}
