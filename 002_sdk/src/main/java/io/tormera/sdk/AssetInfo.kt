/*
 * Immutable holder of one asset path, compared by value as a data class.
 */
package io.tormera.sdk

data class AssetInfo(
    val assetPath: String
)
