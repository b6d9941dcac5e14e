/*
 * Removes each listed image from the loader in list order, and an empty list does nothing.
 */
package io.tormera.sdk

object StringListProcessor {
  suspend fun processEach(imageLoader: ImageLoader, list: List<String>) {
    list.forEach { item ->
      imageLoader.removeImage(item)
    }
  }
}
