/*
 * Resolves an ad asset to a local path, returning the stored path when the cache already has the
 * url and id. Otherwise it downloads the asset, uploads the stream into the cache and returns the
 * new path. Download and cache errors are returned as a failed LocalAsset result instead of being
 * thrown.
 */
package io.tormera.sdk

import java.io.IOException
import java.io.InputStream
import kotlin.coroutines.cancellation.CancellationException

class AssetLoader(private val httpClient: RequestExecutor, private val cache: RemoteStorage, private val logger: Logger) : ConfigFetcher {

    override suspend fun fetch(config: AdAsset): LocalAsset {
        logger.log("loadAsset - asset = ${config.id}")

        val url = config.url
        val id = config.id

        val cached = cache.fetchText(url, id)

        if (cached != null) {
            logger.log("loadAsset - return local asset, id = ${config.id}")

            val value = cached.assetPath

            return LocalAsset(id, url, Result.success(value))
        }

        val downloadResult = try {
            download(url)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.log("loadAsset - fail - $id")

            return LocalAsset(id, url, Result.failure<String>(e))
        }

        val cacheResult = try {
            cacheDownloaded(config, downloadResult)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.log("loadAsset - fail - $id")

            return LocalAsset(id, url, Result.failure<String>(e))
        }

        logger.log("loadAsset - success - $id")

        return LocalAsset(id, url, Result.success(cacheResult))
    }

    @Throws(AdException::class)
    private suspend fun download(url: String): InputStream {
        logger.log("download - url = $url")

        val request = ApiRequest(url).toRequest()

        val response = httpClient.execute(request)

        // The open stream is handed to cacheDownloaded, which reads it into storage.
        return response.body.byteStream()
    }

    @Throws(IOException::class)
    private suspend fun cacheDownloaded(config: AdAsset, stream: InputStream): String {
        logger.log("cacheDownloaded - asset = ${config.id}")

        val url = config.url
        val id = config.id

        return cache.upload(url, stream, id).assetPath
    }
}
