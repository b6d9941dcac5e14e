/*
 * Holds two nullable strings in volatile fields, so each write becomes visible to other threads.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.Nullable;

public final class StringPair {
    @Nullable
    public volatile String first;
    @Nullable
    public volatile String second;

}
