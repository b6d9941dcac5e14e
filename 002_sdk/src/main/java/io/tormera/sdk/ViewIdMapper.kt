package io.tormera.sdk

/**
 * Uses the id of the inner appSheet, not the cache entry.
 */
internal val ViewIdMapper: (PreloadedAppSheetManager.CachedAppSheet) -> Any? = { it.appSheet.id }
