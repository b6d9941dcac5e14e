package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Either overload may return null when no EventPriority applies.
 */
public interface ResourceResolver {
    @Nullable
    EventPriority resolve(@NotNull AnalyticEventMeta analyticEventMeta);

    @Nullable
    EventPriority resolve(@NotNull String str);
}
