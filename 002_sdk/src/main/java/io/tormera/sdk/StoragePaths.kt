/*
 * Holds one root path string and has no behaviour.
 */
package io.tormera.sdk

internal class StoragePaths(
    val rootPath: String
)
