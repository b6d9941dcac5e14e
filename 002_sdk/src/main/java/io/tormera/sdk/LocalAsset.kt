/*
 * Pairs an asset id and source with a Result of any type.
 */
package io.tormera.sdk

data class LocalAsset(
    val id: String,
    val source: String,
    val state: Result<*>,
)
