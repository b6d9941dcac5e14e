package io.tormera.sdk

/**
 * Groups one ad's collaborators under id. As a data class, equals, hashCode and copy cover all
 * twelve fields.
 */
data class AdActivityCommunication(
  val ad: PlayerAdObject,
  val listener: ShowListener,
  val repository: AdSessionProvider,
  val storage: BannerStorage,
  val cacheCleaner: EventBatchSaver,
  val appSheetDisplayController: AdScreenHost,
  val onlineMonetizationManager: Marker,
  val monitor: BreathMonitor,
  val configProvider: MetaConfigReader,
  val rewardsManager: ItemCache,
  val imageLoader: ConfigProvider2,
  val id: String,
) {

}
