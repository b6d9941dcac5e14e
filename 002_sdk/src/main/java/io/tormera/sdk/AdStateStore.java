/*
 * Key-value store that also reads and writes the usage record for each ad picker type.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public interface AdStateStore extends KeyValueStore {
    @NotNull
    AdPickerUsage getState(@NotNull AdPickerType type);

    void setState(@NotNull AdPickerType type, @NotNull AdPickerUsage usage);
}
