package io.tormera.sdk;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.Nullable;

/**
 * Holder of volatile fields; each may be null and is read without locking.
 */
public final class LazyFlags {
    @Nullable
    public volatile Function0<Boolean> provider;
    @Nullable
    public volatile Character symbol;
    @Nullable
    public volatile String value;

    /**
     * Returns null when no provider is set.
     */
    @Nullable
    public final Boolean evaluate() {
        // Read the volatile provider once so it cannot change between check and call
        Function0<Boolean> provider = this.provider;
        return provider == null ? null : provider.invoke();
    }
}
