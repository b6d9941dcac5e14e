/*
 * Image bitmap access for Compose that can decode a bitmap from a stream, load one by path, or
 * remove one by path. Decoding and removal are suspending calls, and loading is synchronous.
 */
package io.tormera.sdk;

import androidx.compose.ui.graphics.ImageBitmap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ImageLoader {
    @Nullable
    Object decodeBitmap(@NotNull InputStream inputStream, @NotNull String path, @NotNull Continuation<? super @NotNull ImageBitmap> continuation) throws IOException;

    /**
     * Returns non-null and declares FileNotFoundException alongside IOException.
     */
    @NotNull
    ImageBitmap loadBitmap(@NotNull String path) throws IOException, FileNotFoundException;

    @Nullable
    Object removeImage(@NotNull String path, @NotNull Continuation<? super Unit> continuation);
}
