/*
 * Holds two nullable identifiers in volatile fields, each read and written independently.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.Nullable;

public final class IdentityState {

    @Nullable
    public volatile String obfuscatedAccountId;
    @Nullable
    public volatile String obfuscatedProfileId;

}
