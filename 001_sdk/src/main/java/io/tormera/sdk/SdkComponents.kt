/*
 * Builds one AdShowController2 from the collaborators passed in and exposes it as service. It
 * wires the constructor parameters into the controller and adds a logger, leaving all behaviour to
 * the controller.
 */
package io.tormera.sdk

/**
 * Each parameter is used exactly once, positionally, in the controller call below.
 */
internal class SdkComponents(monitor: BreathMonitor, repository: AdRepository, storage: BannerStorage, configProvider: ConfigProvider, mediationOverrideUpdater: SegmentEventsListener, appStore: ActivityActionHandler, inAppPurchaseManager: InAppPurchaseManager, activePurchasesCache: StorageOperations, appSheetDisplayController: AdScreenHost, assetCacheCleaner: EventBatchSaver, rewardsManager: ItemCache, imageLoader: ConfigProvider2, adPicker: AdPicker) {

    /**
     * Argument order follows AdShowController2's constructor, not this class's, and the controller
     * gets its own log tag.
     */
    val service = AdShowController2(monitor, repository, storage, rewardsManager, adPicker, appSheetDisplayController, configProvider, mediationOverrideUpdater, assetCacheCleaner, imageLoader, appStore, inAppPurchaseManager, activePurchasesCache, TaggedLogger(ClassNameUtils.getSimpleClassName(AdShowController2::class.java)))
}
