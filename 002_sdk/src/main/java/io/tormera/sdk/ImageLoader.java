/*
 * loadBitmap works synchronously from a path and may throw IOException or FileNotFoundException.
 * decodeBitmap suspends while it turns an InputStream of the given mime type into an ImageBitmap.
 * deleteImage suspends, completes with Unit, and takes the same kind of path.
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
    @NotNull
    ImageBitmap loadBitmap(@NotNull String imagePath) throws IOException, FileNotFoundException;

    @Nullable
    Object decodeBitmap(@NotNull InputStream imageStream, @NotNull String mimeType, @NotNull Continuation<? super ImageBitmap> continuation) throws IOException;

    @Nullable
    Object deleteImage(@NotNull String imagePath, @NotNull Continuation<? super Unit> continuation);
}
