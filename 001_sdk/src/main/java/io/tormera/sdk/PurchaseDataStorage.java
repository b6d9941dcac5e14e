/*
 * Key-value store extension that reads and writes non-null PurchaseStorageData settings.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public interface PurchaseDataStorage extends KeyValueStore {
   @NotNull
   PurchaseStorageData getSettings();

   void setSettings(@NotNull PurchaseStorageData settings);
}
