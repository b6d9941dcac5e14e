package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public interface ConfigProvider {
    /**
     * Declared non-null, so every implementation must return a config.
     */
    @NotNull
    SdkCallbacks getConfig();
}
