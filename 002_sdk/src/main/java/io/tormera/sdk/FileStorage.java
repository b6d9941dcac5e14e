package io.tormera.sdk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Files of the SDK (ad assets and images) under one root directory. Every path is relative to
 * that root.
 */
public interface FileStorage {
    @NotNull
    File getDirectory();

    @NotNull
    StoragePaths getStorage();

    /**
     * The size is an int, so it cannot exceed the int range.
     */
    int fileSize(@NotNull String path) throws FileNotFoundException;

    @Nullable
    Object createDirectory(@NotNull String path, @NotNull Continuation<? super Unit> cont);

    /**
     * The File arrives through cont. The returned Object is either the result or a suspension
     * marker.
     */
    @Nullable
    Object write(@NotNull InputStream stream, @NotNull String path, @NotNull Continuation<? super File> cont) throws IOException;

    @Nullable
    Object deleteDirectory(@NotNull String path, @NotNull Continuation<? super Unit> cont) throws FileNotFoundException;

    @NotNull
    String getFilePath(@NotNull String fileName) throws FileNotFoundException;

    @Nullable
    Object saveFile(@NotNull InputStream stream, @NotNull String fileName, @NotNull Continuation<? super File> cont) throws IOException;

    @Nullable
    Object deleteFile(@NotNull String fileName, @NotNull Continuation<? super Unit> cont) throws FileNotFoundException;
}
