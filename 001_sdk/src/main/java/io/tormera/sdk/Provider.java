/*
 * Generic source of a value whose get may return null.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.Nullable;

public interface Provider<T> {
    @Nullable
    T get();
}
