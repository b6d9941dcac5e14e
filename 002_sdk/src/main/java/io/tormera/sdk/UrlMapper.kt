/*
 * A function object that returns a cached app sheet's reward URL.
 */
package io.tormera.sdk

internal object UrlMapper: (PreloadedAppSheetManager.CachedAppSheet) -> Any? {
    override fun invoke(it: PreloadedAppSheetManager.CachedAppSheet): Any? {
        return it.storeProduct.rewardUrl
    }
}
