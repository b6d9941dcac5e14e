/*
 * Aggregates storage interfaces and reports whether a banner ID is among stored clicked offline
 * banners, false when nothing is stored.
 */
package io.tormera.sdk

internal interface BannerStorage: KeyValueStore, SessionStore, StateStore, AdStateStore, FlagStore, GeneralStorageHolder, PurchaseStorageHolder, UserContextHolder {
    fun containsBanner(bannerId: String): Boolean {
        return (this.get(StorageKey.BANNER_STORAGE_KEY) as BannerClickUsage?)?.clickedOfflineBannerIdList?.contains(bannerId) ?: false
    }
}
