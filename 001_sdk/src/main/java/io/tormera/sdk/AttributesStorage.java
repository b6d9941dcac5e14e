package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public interface AttributesStorage extends KeyValueStore {
   /**
    * Never returns null, so an AppSettings must always be available.
    */
   @NotNull
   AppSettings getAppSettings();

   void setAppSettings(@NotNull AppSettings appSettings);
}
