package io.tormera.sdk

import java.net.URL

/**
 * The one base-URL setting. The code names fixed backend hosts; every request to one of them is
 * sent to this base URL instead (scheme, host and port replaced, path and query kept). It is read
 * from the system property [PROPERTY] each time a request is sent, and defaults to this machine.
 */
object BaseUrl {
    const val PROPERTY = "tormera.base_url"
    const val DEFAULT = "http://127.0.0.1:8765"

    private val fixedHosts = setOf(
        "api.prod.adsdk.example",
        "api.prod.tormera.io",
        "api.sdk-backend.example",
        "api.prod.sdkvendor.example",
        "api.prod.example",
        "api.prod.adserver.example",
        "api.prod.adservice.example",
        "api.prod.sdk.example",
        "backend.sample.example",
    )

    val value: String
        get() = System.getProperty(PROPERTY)?.takeIf { it.isNotBlank() } ?: DEFAULT

    /** Returns [url] on the base URL when its host is one of the fixed hosts, else [url] itself. */
    fun resolve(url: URL): URL {
        if (url.host.lowercase() !in fixedHosts) return url
        val base = URL(value.trimEnd('/'))
        return URL(base.protocol, base.host, base.port, base.path + url.file)
    }
}
