package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public interface ActionCallback {
    void onFinished();

    /**
     * The store could not be opened; error describes why.
     */
    void onError(@NotNull String error);
}
