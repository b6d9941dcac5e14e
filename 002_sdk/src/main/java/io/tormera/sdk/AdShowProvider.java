/*
 * Supplies an AdSession through a single non-null getter.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public interface AdShowProvider {
    @NotNull
    AdSession getAdSession();
}
