/*
 * fetchConfig suspends to produce a LocalImage from a source string. getConfig returns one
 * synchronously by image hash and is declared non-null.
 */
package io.tormera.sdk;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ConfigProvider2 {
    @Nullable
    Object fetchConfig(@NotNull String src, @NotNull Continuation<? super LocalImage> continuation);

    @NotNull
    LocalImage getConfig(@NotNull String imageHash);
}
