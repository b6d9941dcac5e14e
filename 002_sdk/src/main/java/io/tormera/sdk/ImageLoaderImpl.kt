/*
 * Loads bitmaps by URL, answering from the image cache first and otherwise downloading over HTTP
 * and decoding through the cache. Exceptions come back inside the LocalImage Result instead of
 * being thrown.
 */
package io.tormera.sdk

import androidx.compose.ui.graphics.asAndroidBitmap
import java.io.InputStream

class ImageLoaderImpl(
    private val httpClient: RequestExecutor,
    private val cache: ImageLoader,
    private val logger: Logger,
) : ConfigProvider2 {

    /**
     * A cache hit returns at once. On a miss, the downloaded stream is decoded with the URL as its
     * key and closed by use.
     */
    override suspend fun fetchConfig(url: String): LocalImage {
        logger.i("load - url = $url")
        val instantResult = getConfig(url)
        if (instantResult.result.isSuccess)
            return instantResult
        return try {
            val bitmap = download(url).use { content -> cache.decodeBitmap(content, url) }
            LocalImage(source = url, result = Result.success(bitmap.asAndroidBitmap()))
        } catch (e: Exception) {
            LocalImage(source = url, result = Result.failure(e))
        }
    }

    /**
     * Cache-only lookup: a miss logs an error and returns a failed Result.
     */
    override fun getConfig(url: String): LocalImage {
        logger.i("instantLoad - url = $url")
        return try {
            val bitmap = cache.loadBitmap(url)
            LocalImage(source = url, result = Result.success(bitmap.asAndroidBitmap()))
        } catch (e: Exception) {
            logger.e("Image not found")
            LocalImage(source = url, result = Result.failure(e))
        }
    }

    /**
     * Returns the raw response body stream, which the caller owns and must close.
     */
    @Throws(AdException::class)
    private suspend fun download(url: String): InputStream {
        logger.i("download - url = $url")
        val request = ApiRequest(url = url).toRequest()
        val response = httpClient.execute(request)
        return response.body.byteStream()
    }
}
