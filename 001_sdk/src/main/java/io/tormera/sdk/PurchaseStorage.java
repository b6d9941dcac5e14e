/*
 * Key-value store extension that reads and writes a non-null AppConfig.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public interface PurchaseStorage extends KeyValueStore {
   @NotNull
   AppConfig getConfig();

   void setConfig(@NotNull AppConfig config);
}
