/*
 * Builds one AdShowController2 from the collaborators passed in and exposes it as
 * appSheetCoordinator. The module keeps none of the parameters itself.
 */
package io.tormera.sdk

class AppSheetModule(
    monitor: BreathMonitor,
    repository: AdSessionProvider,
    storage: BannerStorage,
    configProvider: MetaConfigReader,
    mediationOverrideUpdater: SessionEventHandler,
    appStore: ActivityActionHandler,
    inAppPurchaseManager: BillingManager,
    activePurchasesCache: KeyStore,
    appSheetDisplayController: AdScreenHost,
    assetCacheCleaner: EventBatchSaver,
    rewardsManager: ItemCache,
    imageLoader: ConfigProvider2,
    adPicker: AdPicker
) {
    /**
     * Built eagerly at construction and positionally, so the arguments must follow
     * AdShowController2's parameter order. Its logger is tagged with that class's simple name.
     */
    val appSheetCoordinator = AdShowController2(
        monitor,
        repository,
        storage,
        rewardsManager,
        adPicker,
        appSheetDisplayController,
        configProvider,
        mediationOverrideUpdater,
        assetCacheCleaner,
        imageLoader,
        appStore,
        inAppPurchaseManager,
        activePurchasesCache,
        TaggedLogger(ClassNameUtils.getSimpleClassName(AdShowController2::class.java))
    )
}
