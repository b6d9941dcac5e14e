/*
 * Maps an AdRecord to the id of the ad it wraps.
 */
package io.tormera.sdk

internal val ProductIdMapper: (AdRecord) -> String = { it.ad.id }
