/*
 * Key-value store of one UsageStat, where reads may yield null and writes require non-null.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface UsageStorage extends KeyValueStore {
   @Nullable
   UsageStat getUsageStat();

   void setUsageStat(@NotNull UsageStat usageStat);
}
