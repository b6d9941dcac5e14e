/*
 * A KeyValueStore with a nullable UsageStat getter and a setter that takes a non-null value.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StateStore extends KeyValueStore {
    @Nullable
    UsageStat getState();

    void setState(@NotNull UsageStat state);
}
