package io.tormera.sdk

internal class PurchaseSyncHelper {
    companion object {

        // Reloads the stored items and writes them back to the store.
        suspend fun syncPurchases(
            store: PendingItemStore,
            logger: Logger
        ) {
            val oldPurchases = store.loadAll()

            // Writes back exactly what was loaded, so the store's insertAll decides how duplicates
            // are handled.
            store.insertAll(oldPurchases!!)
        }
    }
}
