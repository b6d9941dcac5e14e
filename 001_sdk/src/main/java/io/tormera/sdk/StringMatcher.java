/*
 * Two string checks: one against a nullable pattern, and one over a list of arguments.
 */
package io.tormera.sdk;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StringMatcher {

    boolean matches(@NotNull String str, @Nullable String maybePattern);

    boolean containsAny(@NotNull String str, @NotNull List<String> args);
}
