package io.tormera.sdk

/**
 * Holds the response code together with the parsed manifest and the user context that the request
 * carried.
 */
internal data class ManifestResponse(
    val responseCode: Int,
    val manifest: ManifestDTO,
    val userContext: UserContext? = null,
)
