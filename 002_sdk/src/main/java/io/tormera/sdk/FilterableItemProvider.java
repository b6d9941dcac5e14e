package io.tormera.sdk;

import java.util.List;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public interface FilterableItemProvider extends ValueProvider<List<? extends AssetState>> {
    /**
     * Returns a non-null list holding the AssetState items the predicate accepts.
     */
    @NotNull
    List<AssetState> filter(@NotNull Function1<AssetState, Boolean> predicate);
}
