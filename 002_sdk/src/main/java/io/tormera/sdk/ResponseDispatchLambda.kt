/*
 * Initializes a cached app sheet, then removes and invokes the callback stored under its package
 * name, so that callback fires once.
 */
package io.tormera.sdk

internal class ResponseDispatchLambda(
    private val request: PreloadedAppSheetManager.CachedAppSheet,
    private val owner: PreloadedAppSheetManager
) {

    suspend fun run() {
        val state = request.appSheet.initialize(owner.context, request.storeProduct)

        val callback = owner.callbacks.remove(request.storeProduct.packageName)
        callback?.invoke(state)
    }
}
