/*
 * Tests an input string against one nullable prefix, or against a non-null list of prefixes.
 */
package io.tormera.sdk;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StringMatcher {
    boolean matches(@NotNull String input, @Nullable String prefix);

    boolean matchesAny(@NotNull String input, @NotNull List<String> prefixes);
}
