package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

/**
 * Combines the show (analytics) and start roles with the ad events, pending items and the session.
 */
public interface AdRepository extends AdShowProvider, Startable {
   /**
    * The analytics session, the same one getAdSession() returns.
    */
   @NotNull
   default AdSession getAnalytics() {
      return getAdSession();
   }

   @NotNull
   SdkCallbacks getConfig();

   @NotNull
   PendingItemStore getPendingItemStore();

   @NotNull
   AssetManager getSession();
}
