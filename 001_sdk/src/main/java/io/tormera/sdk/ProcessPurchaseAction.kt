/*
 * Forwards one purchased product to the current controller's purchase manager and does nothing
 * while no controller is set.
 */
package io.tormera.sdk

class ProcessPurchaseAction(private val product: TormeraPurchasedProduct) {
    suspend fun run() {
        val ad = TormeraAds.controller ?: return
        ad.inAppPurchaseManager.processInAppPurchase(product)
    }
}
