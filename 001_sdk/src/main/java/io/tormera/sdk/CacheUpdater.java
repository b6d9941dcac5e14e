/*
 * Raw Consumer2 that can also be cleared and given loaded advertising items.
 */
package io.tormera.sdk;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface CacheUpdater extends Consumer2 {
   void clear();

   void onItemsLoaded(@NotNull List<Advertising> items);
}
