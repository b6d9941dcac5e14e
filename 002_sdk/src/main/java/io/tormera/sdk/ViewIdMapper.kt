package io.tormera.sdk

/**
 * Uses the id of the inner store product, not the cache entry.
 */
internal val ViewIdMapper: (PreloadedAppSheetManager.CachedAppSheet) -> Any? = { it.storeProduct.id }
