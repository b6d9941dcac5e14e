/*
 * Pairs a game product id with an external id; either may be null.
 */
package io.tormera.sdk

data class AdProductIds(
    val gameProductId: String?,
    val externalId: String?
)
