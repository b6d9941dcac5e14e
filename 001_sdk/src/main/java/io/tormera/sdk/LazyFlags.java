package io.tormera.sdk;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.Nullable;

/**
 * Holder of volatile fields; each may be null and is read without locking.
 */
public final class LazyFlags {
    @Nullable
    public volatile Function0<Boolean> tormeraEnabled;
    @Nullable
    public volatile Character variant;
    @Nullable
    public volatile String userId;

    /**
     * Returns null when no provider is set.
     */
    @Nullable
    public final Boolean tormeraEnabled() {
        // Read the volatile provider once so it cannot change between check and call
        Function0<Boolean> provider = this.tormeraEnabled;
        return provider == null ? null : provider.invoke();
    }
}
