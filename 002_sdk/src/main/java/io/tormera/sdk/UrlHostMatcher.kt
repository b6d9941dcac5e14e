/*
 * Tests whether a URL's host contains a given substring.
 */
package io.tormera.sdk

import java.net.URI

internal fun urlHostContains(url: String, hostNamePart: String): Boolean {
    // Any query is cut off before parsing. Malformed input makes URI.create throw.
    return URI.create(url.split("?").firstOrNull() ?: url).host.contains(hostNamePart)
}

@JvmName("stringUrlHostContains")
internal fun String.urlHostContains(hostNamePart: String): Boolean = urlHostContains(this, hostNamePart)
