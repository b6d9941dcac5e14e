package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope

/**
 * Loads one ad image through the resolver's image loader, from the cache or by download.
 */
internal class AssetFetchCoroutine(
    private val owner: AdResolverImpl,
    private val url: String,
) : suspend (CoroutineScope) -> LocalImage? {
    override suspend fun invoke(scope: CoroutineScope): LocalImage? = owner.imageLoader.fetchConfig(url)
}
