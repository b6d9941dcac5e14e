package io.tormera.sdk

class SdkComponents(monitor: AdViewMonitor, repository: CompositeStore, storage: PreferenceStore, configProvider: ConfigProvider, mediationOverrideUpdater: SegmentEventsListener, inAppPurchaseManager: InAppPurchaseManager, activePurchasesCache: StorageOperations, imageLoader: AdUnitRepository, adPicker: BannerAdPicker) {

    /**
     * Argument order follows AdShowController's constructor, not this class's, and the controller
     * gets its own log tag.
     */
    val service = AdShowController(monitor, repository, storage, adPicker, configProvider, mediationOverrideUpdater, imageLoader, inAppPurchaseManager, activePurchasesCache, TaggedLogger(ClassNameUtils.getSimpleClassName(AdShowController::class.java)))
}
