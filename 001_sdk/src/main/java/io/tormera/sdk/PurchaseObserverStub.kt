package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The SDK's own purchase observer: each purchase report goes on to the observers the game
 * registered with TormeraAds.registerPurchaseObserver, on the main thread.
 */
internal class PurchaseObserverStub : PurchaseObserver {
    override fun onUserPurchasedProducts(products: List<TormeraPurchasedProduct>) {
        CoroutineScope(Dispatchers.Main).launch {
            NotifyPurchaseObservers(products).run()
        }
    }
}
