/*
 * Maps the content's height to an equal vertical slide offset.
 */
package io.tormera.sdk

internal object SlideEnterOffset : (Int) -> Int {
    override operator fun invoke(ownerHeight: Int) = ownerHeight
}
