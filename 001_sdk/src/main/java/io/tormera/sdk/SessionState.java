package io.tormera.sdk;

import org.jetbrains.annotations.Nullable;

/**
 * Each field is volatile on its own, so reading or writing token and enabled together is not
 * atomic. enabled starts true.
 */
public final class SessionState {

    @Nullable
    public volatile String token;
    public volatile boolean enabled = true;

}
