/*
 * Turns an ad asset into a local file path. fetch first asks the resource cache. Only on a miss
 * does it download the bytes through the request executor and have the cache save the stream.
 * Download and save errors come back as a failed Result inside LocalAsset instead of being thrown.
 */
package io.tormera.sdk

import java.io.InputStream
import kotlin.coroutines.cancellation.CancellationException

class DefaultAssetLoader(
    private val httpClient: RequestExecutor,
    private val cache: ResourceDownloader,
    private val logger: Logger
) : SuspendingRequestHandler<AdAsset, LocalAsset> {
    // Returns the cached copy when present, otherwise downloads the asset and caches it.
    override suspend fun fetch(request: AdAsset): LocalAsset {
        logger.debug("loadAsset - asset = ${request.id}")
        val id = request.id
        val url = request.url

        // A null from fetchResource means a cache miss, which sends control to the download branch
        // after the elvis operator.
        return cache.fetchResource(url, id)?.let {
            logger.debug("loadAsset - return local asset, id = ${request.id}")
            LocalAsset(id, url, kotlin.Result.success(it.assetPath))
        } ?: try {
            val stream = downloadStream(url)
            val path = cacheAsset(request, stream)
            logger.debug("loadAsset - success - ${request.id}")
            LocalAsset(id, url, kotlin.Result.success(path))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.debug("loadAsset - fail - ${request.id}")
            LocalAsset(id, url, kotlin.Result.failure(e))
        }
    }

    /**
     * Returns the response body stream unread; cacheAsset consumes it.
     */
    private suspend fun downloadStream(url: String): InputStream {
        logger.debug("download - url = $url")

        return ApiRequest(url)
            .toRequest()
            .run { httpClient.execute(this) }
            .body
            .byteStream()
    }

    private suspend fun cacheAsset(asset: AdAsset, stream: InputStream): String {
        logger.debug("cacheDownloaded - asset = ${asset.id}")
        // The asset id becomes the saved name, and the stored path is what fetch reports.
        return cache.saveResource(
            originalUrl = asset.url,
            byteStream = stream,
            assetName = asset.id
        ).assetPath
    }
}
