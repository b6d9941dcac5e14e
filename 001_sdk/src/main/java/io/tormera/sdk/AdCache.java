/*
 * Supplies a list of ad data and returns the subset of items a caller's predicate accepts.
 */
package io.tormera.sdk;

import java.util.List;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public interface AdCache extends Provider<List<? extends AdData>> {
    @NotNull
    List<AdData> filterItems(@NotNull Function1<AdData, Boolean> predicate);
}
