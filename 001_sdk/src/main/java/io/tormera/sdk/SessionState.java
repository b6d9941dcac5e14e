package io.tormera.sdk;

import org.jetbrains.annotations.Nullable;

/**
 * Each field is volatile on its own, so reading or writing type and mediationEnabled together is
 * not atomic. mediationEnabled starts true.
 */
public final class SessionState {

    @Nullable
    public volatile String type;
    public volatile boolean mediationEnabled = true;

}
