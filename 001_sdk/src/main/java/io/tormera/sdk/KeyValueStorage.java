/*
 * Key-value store extension that reads and writes a non-null BannerState.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public interface KeyValueStorage extends KeyValueStore {
    @NotNull
    BannerState getState();

    void setState(@NotNull BannerState bannerState);
}
