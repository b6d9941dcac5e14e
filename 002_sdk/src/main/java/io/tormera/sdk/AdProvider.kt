/*
 * Describes an ad source by id, name and context-resolved title and subtitle. loadIcon fetches
 * iconUrl through ConfigProvider2 as an ImageBitmap, or gives null when there is no URL or no
 * result.
 */
package io.tormera.sdk

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

interface AdProvider {
    val id: String
    val name: String
    val iconUrl: String?
    val titleResolver: (context: Context) -> String
    val subtitleResolver: (context: Context) -> String?

    fun loadIcon(imageLoader: ConfigProvider2): ImageBitmap? {
        val iconUrl = iconUrl ?: return null
        return imageLoader.getConfig(iconUrl).result.getOrNull()?.asImageBitmap()
    }
}
