/*
 * Volatile nullable token and an enabled flag that starts true, shared across threads.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.Nullable;

public final class TokenHolder {

    @Nullable
    public volatile String token;

    public volatile boolean enabled = true;
}
