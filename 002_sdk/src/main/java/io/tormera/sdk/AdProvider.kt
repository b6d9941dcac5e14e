package io.tormera.sdk

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap

interface AdProvider {
    val id: String
    val name: String
    val iconUrl: String?
    val titleResolver: (context: Context) -> String
    val subtitleResolver: (context: Context) -> String

    /**
     * Returns null, not an exception, when there is no icon URL or the image fails to load.
     */
    fun loadIcon(imageLoader: ImageLoader): ImageBitmap? {
        val iconUrl = iconUrl ?: return null
        return imageLoader.loadImage(iconUrl).getOrNull()
    }
}
