package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public interface AttributesStorage extends KeyValueStore {
   /**
    * Never returns null, so a UserContext must always be available.
    */
   @NotNull
   UserContext getUserContext();

   void setUserContext(@NotNull UserContext userContext);
}
