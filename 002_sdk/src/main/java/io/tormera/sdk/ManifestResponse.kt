package io.tormera.sdk

/**
 * Holds the response code together with the parsed manifest.
 */
internal data class ManifestResponse(
    val responseCode: Int,
    val manifest: Manifest,
)
