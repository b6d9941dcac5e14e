/*
 * Single callback that receives each non-null WebviewEvent.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public interface EventListener {
    void onEvent(@NotNull WebviewEvent event);
}
