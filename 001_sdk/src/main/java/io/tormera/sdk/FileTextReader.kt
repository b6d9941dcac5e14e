/*
 * Reads the named file from the storage directory and returns null when the content is blank or
 * reading fails.
 */
package io.tormera.sdk

import java.io.File

class FileTextReader(
    private val storage: FileStorage,
    private val fileName: String
) {
    suspend fun readText(): String? {
        return try {
            val text = File(storage.directory, fileName).readText()
            text.ifBlank { null }
        } catch (e: Exception) {
            null
        }
    }
}
