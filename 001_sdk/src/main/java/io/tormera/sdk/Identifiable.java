/*
 * Exposes a non-null string identifier for an object.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public interface Identifiable {

    @NotNull
    String getIdentifier();
}
