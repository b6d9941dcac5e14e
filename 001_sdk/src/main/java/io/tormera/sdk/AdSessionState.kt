/*
 * Keeps the SDK's files under a tormera_assets directory in the app's files dir, with every path
 * taken as relative to that root. Writes copy a stream into a file after creating its parent
 * directories. Sizes, paths and deletes go through existing(), which throws FileNotFoundException
 * when nothing is at the path. getDirectory recreates the root on each call, so no setup call is
 * needed first. Blocking writes and deletes run on Dispatchers.IO.
 */
package io.tormera.sdk

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The SDK's files in the app's private storage: ad assets in directories, images as flat files.
 */
internal class AdSessionState(
    context: Context,
    private val logger: Logger
) : FileStorage {
    private val root = File(context.filesDir, "tormera_assets")

    override fun getDirectory(): File = root.apply { mkdirs() }

    override fun getStorage(): StoragePaths = StoragePaths(getDirectory().absolutePath)

    override fun fileSize(path: String): Int = existing(path).length().toInt()

    override suspend fun createDirectory(path: String) {
        withContext(Dispatchers.IO) { File(getDirectory(), path).mkdirs() }
    }

    override suspend fun write(stream: InputStream, path: String): File = withContext(Dispatchers.IO) {
        val file = File(getDirectory(), path)
        file.parentFile?.mkdirs()
        // use closes both streams even when the copy throws, and a file already at the path is
        // overwritten.
        stream.use { input -> file.outputStream().use { input.copyTo(it) } }
        logger.d("write - $path (${file.length()} bytes)")
        file
    }

    override suspend fun deleteDirectory(path: String) {
        withContext(Dispatchers.IO) { existing(path).deleteRecursively() }
    }

    override fun getFilePath(fileName: String): String = existing(fileName).absolutePath

    override suspend fun saveFile(stream: InputStream, fileName: String): File = write(stream, fileName)

    override suspend fun deleteFile(fileName: String) {
        withContext(Dispatchers.IO) { existing(fileName).delete() }
    }

    private fun existing(path: String): File =
        File(getDirectory(), path).takeIf { it.exists() } ?: throw FileNotFoundException(path)
}
