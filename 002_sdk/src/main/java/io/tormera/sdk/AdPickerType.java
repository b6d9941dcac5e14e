/*
 * Two ad picker types, each bound to its own storage key when the enum is initialized.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public enum AdPickerType {
   BANNER(StorageKey.BANNER_AD_PICKER_STORAGE_KEY),
   FULLSCREEN(StorageKey.FULLSCREEN_AD_PICKER_STORAGE_KEY);

   /**
    * Fixed per constant, so the banner and fullscreen pickers never share a key.
    */
   @NotNull
   public final StorageKey storageKey;

   private AdPickerType(StorageKey storageKey) {
      this.storageKey = storageKey;
   }
}
