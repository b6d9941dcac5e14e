package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Either overload may return null when no Priority applies.
 */
public interface ResourceResolver {
    @Nullable
    Priority resolve(@NotNull AnalyticEventMeta analyticEventMeta);

    @Nullable
    Priority resolve(@NotNull String str);
}
