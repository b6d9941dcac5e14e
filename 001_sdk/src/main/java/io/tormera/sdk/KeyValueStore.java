/*
 * Generic get and put keyed by StorageKey; the caller picks T, and put accepts null.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface KeyValueStore {

    <T> void put(@NotNull StorageKey key, @Nullable T value);

    @Nullable
    <T> T get(@NotNull StorageKey key);
}
