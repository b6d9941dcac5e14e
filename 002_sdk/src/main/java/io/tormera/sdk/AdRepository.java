package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

/**
 * Combines the config, show and start roles with access to pending items and the session.
 */
public interface AdRepository extends ConfigProvider, AdShowProvider, Startable {
   @NotNull
   PendingItemStore getPendingItemStore();

   @NotNull
   AssetManager getSession();
}
