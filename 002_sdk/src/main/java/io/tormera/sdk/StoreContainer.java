/*
 * Each container builds its own four holders at construction and keeps them in final fields, so
 * those references never change afterward.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public final class StoreContainer {
    @NotNull
    public final VolatileSettings volatileSettings = new VolatileSettings();
    @NotNull
    public final FlagHolder cacheStore = new FlagHolder();
    @NotNull
    public final StringPair fileStore = new StringPair();
    @NotNull
    public final TokenHolder prefStore = new TokenHolder();
}
