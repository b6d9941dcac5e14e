/*
 * fetchResource suspends until the content at a URL is placed at a target path, and yields an
 * AssetInfo. saveResource builds an AssetInfo from an InputStream and content type and may throw
 * IOException. deleteResource suspends on a mapping string and completes with Unit.
 */
package io.tormera.sdk;

import java.io.IOException;
import java.io.InputStream;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ResourceDownloader {
    @Nullable
    Object fetchResource(@NotNull String url, @NotNull String targetPath, @NotNull Continuation<? super io.tormera.sdk.AssetInfo> continuation);

    @Nullable
    Object saveResource(@NotNull String sources, @NotNull InputStream contentStream, @NotNull String contentType, @NotNull Continuation<? super io.tormera.sdk.AssetInfo> continuation) throws IOException;

    @Nullable
    Object deleteResource(@NotNull String mapping, @NotNull Continuation<? super Unit> continuation);
}
