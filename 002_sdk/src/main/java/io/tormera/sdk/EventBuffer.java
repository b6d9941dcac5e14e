/*
 * Exposes a size count and a discard that takes a list of string ids.
 */
package io.tormera.sdk;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface EventBuffer {
    int size();

    void discard(@NotNull List<String> ids);
}
