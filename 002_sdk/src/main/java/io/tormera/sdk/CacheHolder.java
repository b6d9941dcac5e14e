/*
 * Holds one nullable String in a static volatile field, so a write on one thread is seen by reads
 * on other threads.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public final class CacheHolder {
    @Nullable
    public static volatile String cachedValue;
}
