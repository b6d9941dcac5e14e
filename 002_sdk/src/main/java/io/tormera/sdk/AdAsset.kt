package io.tormera.sdk

/**
 * Equality and copies cover all three fields, including isOutdated.
 */
data class AdAsset(
    val id: String,
    val isOutdated: Boolean,
    val url: String,
)
