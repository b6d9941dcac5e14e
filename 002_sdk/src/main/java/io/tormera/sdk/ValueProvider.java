/*
 * A generic one-method source whose get may return null.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.Nullable;

public interface ValueProvider<T> {
    @Nullable
    T get();
}
