/*
 * A KeyValueStore that also reads and replaces one GeneralStorageData value.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public interface GeneralStorageHolder extends KeyValueStore {
    @NotNull
    GeneralStorageData getGeneral();

    void setGeneral(@NotNull GeneralStorageData generalStorageData);
}
