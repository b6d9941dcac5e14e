package io.tormera.sdk

/**
 * Exiting content slides out by exactly its own height.
 */
internal object SlideExitOffset : (Int) -> Int {
    override operator fun invoke(ownerHeight: Int) = ownerHeight
}
