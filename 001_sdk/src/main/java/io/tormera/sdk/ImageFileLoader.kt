/*
 * Stores images as files named after their URL and decodes them into Compose bitmaps.
 * decodeBitmap(stream, url) saves the downloaded stream and then decodes it. loadBitmap decodes a
 * file saved earlier for the same URL, and removeImage deletes it. All three derive the file name
 * through toFileName, so they find the same file only while that mapping stays shared.
 */
package io.tormera.sdk

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

internal class ImageFileLoader(
    private val fileSystem: FileStorage,
    private val logger: Logger,
) : ImageLoader {
    override fun loadBitmap(url: String): ImageBitmap {
        val fileName = url.toFileName()
        val filePath = fileSystem.getFilePath(fileName)
        return decodeBitmap(filePath)
    }

    override suspend fun decodeBitmap(stream: InputStream, url: String): ImageBitmap {
        logger.log { "save - url = $url" }
        val fileName = url.toFileName()
        val file = fileSystem.saveFile(stream, fileName)
        return decodeBitmap(file!!.absolutePath)
    }

    override suspend fun removeImage(url: String) {
        logger.log { "remove - url = $url" }
        try {
            val fileName = url.toFileName()
            fileSystem.deleteFile(fileName)
        } catch (e: FileNotFoundException) {
            logger.log { "remove - file not found" }
        }
    }

    /**
     * Slashes are replaced so a URL becomes one flat file name, e.g. "img/a.png" becomes
     * "img_a.png".
     */
    private fun String.toFileName(): String {
        return replace("/", "_")
    }

    /**
     * Both a null result from BitmapFactory and an IllegalStateException are turned into
     * IOException, so callers handle one failure type for undecodable files.
     */
    private fun decodeBitmap(filePath: String): ImageBitmap {
        return try {
            BitmapFactory.decodeFile(filePath)?.asImageBitmap()
                ?: throw IOException("File cant be decoded")
        } catch (e: IllegalStateException) {
            throw IOException("File cant be decoded")
        }
    }
}
