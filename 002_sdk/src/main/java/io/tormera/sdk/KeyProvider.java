/*
 * Supplies a single non-null string key on request.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public interface KeyProvider {
   @NotNull
   String getKey();
}
