/*
 * A generic store whose typed get and put are keyed by StorageKey; the stored value may be null.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface KeyValueStore {
    <T> void put(@NotNull StorageKey key, @Nullable T value);

    @Nullable
    <T> T get(@NotNull StorageKey key);
}
