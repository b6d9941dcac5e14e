/*
 * A KeyValueStore that also keeps a boolean flag per target URL string, plus a clear method.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public interface FlagStore extends KeyValueStore {
    boolean isFlagSet(@NotNull String targetUrl);

    void setFlag(@NotNull String targetUrl, boolean flagValue);

    void clear();
}
