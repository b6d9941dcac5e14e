/*
 * All three fields start null, and volatile makes each write visible across threads without making
 * multi-field updates atomic.
 */
package io.tormera.sdk;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.Nullable;

public final class VolatileSettings {
    @Nullable
    public volatile String label;
    @Nullable
    public volatile Character delimiter;
    @Nullable
    public volatile Function0<Boolean> condition;
}
