package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

/**
 * Combines TrackerProvider and Callback and exposes an ItemRepository.
 */
public interface CompositeStore extends TrackerProvider, Callback {

    @NotNull
    ItemRepository getRepository();

}
