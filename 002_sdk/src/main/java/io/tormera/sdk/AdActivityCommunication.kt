/*
 * Groups one ad with the listener, repository, storage, trackers, config, loaders and id that are
 * needed to show it.
 */
package io.tormera.sdk

/**
 * Data-class equality and copy cover all twelve properties, id included.
 */
internal data class AdActivityCommunication(
  val ad: PlayerAdObject,
  val listener: ShowListener,
  val repository: AdRepository,
  val storage: BannerStorage,
  val cacheCleaner: EventBatchSaver,
  val appSheetDisplayController: AdScreenHost,
  val onlineMonetizationManager: OnlineAppStoreTracker,
  val monitor: BreathMonitor,
  val configProvider: ConfigProvider,
  val rewardsManager: ItemCache,
  val imageLoader: ConfigProvider2,
  val id: String,
) {

}
