/*
 * Deletes each listed resource through the downloader, one after another, in list order.
 */
package io.tormera.sdk

internal suspend fun forEachSuspending(resourceDownloader: ResourceDownloader, list: List<String>) =
    list.forEach { resourceDownloader.deleteResource(it) }
