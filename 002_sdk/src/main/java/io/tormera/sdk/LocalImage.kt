package io.tormera.sdk

import android.graphics.Bitmap
import kotlin.Result

/**
 * Represents the source of an image and its loading result.
 * @property result The result of the image loading operation, containing the loaded Bitmap on success.
 */
data class LocalImage(
    val source: String,
    val result: Result<Bitmap>,
)
