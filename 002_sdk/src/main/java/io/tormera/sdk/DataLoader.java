/*
 * Single suspend-style operation that takes an Advertising list and produces another one. The
 * Object result is either that list or a suspension marker.
 */
package io.tormera.sdk;

import java.util.List;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DataLoader {
    @Nullable
    Object process(@NotNull List<Advertising> list, @NotNull Continuation<? super @NotNull List<Advertising>> continuation);
}
