/*
 * Path-based asset storage with suspending delete, text fetch and stream upload. Fetch and upload
 * deliver an AssetInfo through the Continuation.
 */
package io.tormera.sdk;

import java.io.IOException;
import java.io.InputStream;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RemoteStorage {
    @Nullable
    Object delete(@NotNull String path, @NotNull Continuation<? super Unit> continuation);

    @Nullable
    Object fetchText(@NotNull String path, @NotNull String fileName, @NotNull Continuation<? super AssetInfo> continuation);

    /**
     * Upload's AssetInfo is annotated non-null while fetchText's is not. Upload also declares
     * IOException.
     */
    @Nullable
    Object upload(@NotNull String path, @NotNull InputStream inputStream, @NotNull String fileName, @NotNull Continuation<? super @NotNull AssetInfo> continuation) throws IOException;
}
