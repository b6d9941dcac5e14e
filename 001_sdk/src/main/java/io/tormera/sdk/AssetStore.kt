/*
 * Maps asset lookups, writes and deletes onto a local FileStorage. Each call derives its path
 * through buildAssetPath. A missing or empty file is reported as null, while write failures are
 * logged and rethrown.
 */
package io.tormera.sdk

import androidx.compose.runtime.internal.StabilityInferred
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

@StabilityInferred(parameters = 0)
internal class AssetStore(private val fileSystem: FileStorage, private val logger: Logger) : RemoteStorage {

    override suspend fun fetchText(directory: String, fileName: String): AssetInfo? {
        logger.debug("AssetStore.fetchText(directory=$directory, fileName=$fileName)")

        val assetPath = buildAssetPath(directory, fileName)

        return try {
            // A zero size is treated like a missing file, so an empty asset is never returned.
            if (fileSystem.fileSize(assetPath) == 0) {
                logger.error("No such asset $assetPath on disk")
                null
            } else {
                logger.debug("asset - assetPath = $assetPath")
                AssetInfo(assetPath)
            }
        } catch (e: FileNotFoundException) {
            logger.error("File not found")
            null
        }
    }

    /**
     * The folder named by fileName is created before writing, because the asset path is nested
     * under it.
     */
    override suspend fun upload(directory: String, stream: InputStream, fileName: String): AssetInfo {
        logger.debug("AssetStore.upload directory=$directory fileName=$fileName")
        val assetPath = buildAssetPath(directory, fileName)
        fileSystem.createDirectory(fileName)

        try {
            fileSystem.write(stream, assetPath)
            logger.debug("uploadContents")
            return AssetInfo(assetPath)
        } catch (e: IOException) {
            logger.error("Unexpected io exception occurred")
            throw e
        }
    }

    override suspend fun delete(directory: String) {
        logger.debug("deleteAssetDirectory - directory = $directory")
        try {
            // A directory that is already gone is not an error: the exception is logged and delete
            // returns normally.
            fileSystem.deleteDirectory(directory)
        } catch (e: FileNotFoundException) {
            logger.error("File not found")
            return
        }
    }

    // Joins the target directory with the last path segment of the source
    private fun buildAssetPath(directory: String, fileName: String): String {
        // The result is fileName, then '/', then the last segment of directory. For example,
        // directory "media/clips/intro.mp4" with fileName "cache" gives "cache/intro.mp4".
        return fileName + "/" + directory.split("/").last()
    }
}
