/*
 * Caches images as files named after their URL and decodes them into Compose ImageBitmaps.
 * decodeBitmap(stream, url) writes the stream through FileStorage, then decodes the saved file.
 * loadBitmap later reads the same file under the same derived name, so both must use
 * toSafeFileName.
 */
package io.tormera.sdk

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

/**
 * implements ImageLoader to decode and cache ImageBitmap images
 */
class BitmapFileCache(
    val fileSystem: FileStorage,
    val logger: Logger
) : ImageLoader {
    /**
     * Decodes image from cached file
     */
    @Throws(IOException::class, FileNotFoundException::class)
    override fun loadBitmap(url: String): ImageBitmap {
        val safeFileName = toSafeFileName(url)
        val filePath = fileSystem.getPath(safeFileName)
        return decodeBitmap(filePath)
    }

    /**
     * Saves the stream to a file (fileSystem) and decodes the image from that file.
     */
    @Throws(IOException::class)
    override suspend fun decodeBitmap(stream: InputStream, url: String): ImageBitmap {
        logger.debug { "save - url = $url" }
        val safeFileName = toSafeFileName(url)
        // The file is decoded from disk after it is saved, so the stream is used only once.
        val file = fileSystem.saveStream(stream, safeFileName)
        return decodeBitmap(file.absolutePath)
    }

    /**
     * Removes image from cache
     */
    override suspend fun deleteImage(url: String) {
        logger.debug { "remove - url = $url" }
        try {
            val safeFileName = toSafeFileName(url)
            fileSystem.getFile(safeFileName)
        } catch (e: FileNotFoundException) {
            logger.debug { "remove - file not found" }
        }
    }

    fun toSafeFileName(string: String): String = string.replace("/", "_")

    @Throws(IOException::class)
    fun decodeBitmap(path: String): ImageBitmap {
        try {
            // decodeFile returns null when the file is missing or can't be decoded. checkNotNull
            // turns that null into IllegalStateException, which is rethrown below as IOException.
            return checkNotNull(android.graphics.BitmapFactory.decodeFile(path)).asImageBitmap()
        } catch (e: IllegalStateException) {
            throw IOException("File cant be decoded")
        }
    }
}
