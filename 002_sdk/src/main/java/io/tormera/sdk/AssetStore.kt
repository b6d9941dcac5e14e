/*
 * Maps asset paths into a base directory on FileStorage and checks, writes or looks up files
 * there, logging each step. fetchResource and saveResource first reduce the path with
 * resolveAssetPath, so their assets sit flat under baseDir by file name.
 */
package io.tormera.sdk

import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

internal class AssetStore(private val fileSystem: FileStorage, private val logger: Logger): ResourceDownloader {

    override suspend fun fetchResource(path: String, baseDir: String): AssetInfo? {
        logger.log { "fetchResource - path = $path, baseDir = $baseDir" }
        val assetPath = resolveAssetPath(path, baseDir)

        // A size of 0 and a FileNotFoundException both count as a missing asset and yield null;
        // any other exception reaches the caller.
        return try {
            val size = fileSystem.getFileSize(name = assetPath)

            if (size != 0) {
                logger.log { "asset - assetPath = $assetPath" }
                AssetInfo(assetPath = assetPath)
            } else {
                logger.log { "asset not found - assetPath = $assetPath" }
                null
            }
        } catch (e: FileNotFoundException) {
            logger.log { "asset not found - assetPath = $assetPath, error = ${e.message}" }
            null
        }
    }

    override suspend fun saveResource(path: String, inputStream: InputStream, baseDir: String): AssetInfo? {
        logger.log { "saveAsset - path = $path, baseDir = $baseDir" }
        val assetPath = resolveAssetPath(path, baseDir)

        fileSystem.downloadFile(dirPath = baseDir)
        try {
            fileSystem.saveStream(inputStream = inputStream, filePath = assetPath)
        } catch (e: IOException) {
            logger.log { "saveAsset - failed to save asset. error = ${e.message}" }
            throw e
        }

        logger.log { "asset saved - assetPath = $assetPath" }
        return AssetInfo(assetPath = assetPath)
    }

    override suspend fun deleteResource(directory: String) {
        logger.log { "deleteAssetDirectory - directory = $directory" }
        try {
            fileSystem.getFile(name = directory)
        } catch (e: FileNotFoundException) {
            logger.log { "asset directory wasn't found - directory = $directory" }
        }
    }

    /**
     * Keeps only the part after the last '/': "img/ads/icon.png" with baseDir "cache" gives
     * "cache/icon.png", so two paths ending in the same name share one file.
     */
    fun resolveAssetPath(path: String, baseDir: String): String {
        val managedAssetFileName = path.split("/").last()
        return "$baseDir/$managedAssetFileName"
    }
}
