package io.tormera.sdk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FileStorage {
    @NotNull
    File getFile(@NotNull String path) throws FileNotFoundException;

    @NotNull
    String getPath(@NotNull String url) throws FileNotFoundException;

    /**
     * Accepts a null fileName. The size is an int, so it cannot exceed the int range.
     */
    int getFileSize(@Nullable String fileName) throws FileNotFoundException;

    /**
     * The File arrives through cont. The returned Object is either the result or a suspension
     * marker.
     */
    @Nullable
    Object downloadFile(@NotNull String targetPath, @NotNull Continuation<? super File> cont);

    @Nullable
    Object saveStream(@NotNull InputStream stream, @NotNull String path, @NotNull Continuation<? super File> cont) throws IOException;
}
