package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

/**
 * Combines TrackerProvider and Callback and exposes the AssetManager of the stored ads.
 */
public interface CompositeStore extends TrackerProvider, Callback {

    @NotNull
    AssetManager getRepository();

}
