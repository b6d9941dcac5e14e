/*
 * Rotates a product banner across all registered banner views on a timer while rolling is on.
 * onStart checks connectivity rules and calls startRolling, which launches a loop on the main
 * dispatcher. Each pass of the loop waits out what is left of the interval, picks an eligible ad,
 * builds a presenter and controller, pushes the same content to every view and reports the
 * impression. stopRolling and onViewDestroyed cancel that loop. stopRolling also adds the time
 * already shown to elapsedMillis, so a resumed loop waits only the remainder. Clicks go to the
 * controller built by the latest pass.
 */
package io.tormera.sdk

import android.app.Activity
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class BannerAdRoller(
  val monitor: BreathMonitor,
  val repository: CompositeStore,
  val configProvider: ConfigProvider,
  val imageLoader: AdUnitRepository,
  val bannerAdPicker: AdSelector,
  val inAppPurchaseManager: InAppPurchaseManager,
  val logger: Logger,
  val mainDispatcher: CoroutineDispatcher,
) : AdViewActionListener, AdViewClickListener {
  /**
   * Each state the monitor emits starts a new coroutine on the main dispatcher, which hands that
   * state and this roller to RollerStateHandler.
   */
  val stateSubscription = monitor.subscribe {
    CoroutineScope(mainDispatcher).launch { RollerStateHandler(it, this@BannerAdRoller) }
  }

  var banners: List<BannerViewEntry> = emptyList()
  val adIds: MutableList<Int> = mutableListOf()
  var currentAdId: Int? = null

  var adViewListener: AdViewListener? = null
  var adController: BaseAdViewPresenter? = null

  val running = AtomicBoolean(false)
  var isVisible = true
  var isEnabled = true
  var ready = false
  var job: Job? = null

  // Interval between banner rotations, in milliseconds.
  val rollIntervalMillis = configProvider.bannerRefreshIntervalSeconds() * 1000L
  /**
   * lastResumeTime marks when the current run began; elapsedMillis carries time already shown
   * across stops.
   */
  var lastResumeTime = 0L
  var elapsedMillis = 0L
  /**
   * The first pass skips the wait so a banner appears at once.
   */
  var firstRun = true

  // True only while every state flag allows rolling.
  val canRoll: Boolean
    get() = isEnabled && isVisible && ready

  /**
   * Returns false when offline, or when the config disables online playback while online. Either
   * way it logs, sends a show_failed event and tells every banner listener, so callers only need
   * to skip or return.
   */
  fun arePreconditionsValid(): Boolean {
    try {
      if (!monitor.connectivity.status.isOnline) {
        throw ShowError(ShowError.Type.OFFLINE_ADS_DISABLED)
      }

      if (configProvider.config()?.playbackOnlineEnabled == false && monitor.connectivity.status.isOnline) {
        throw ShowError(ShowError.Type.ONLINE_ADS_DISABLED)
      }

      return true
    } catch (e: ShowError) {
      logger.d { "arePreconditionsValid - message = ${e.type}" }

      repository.analytics().trackEvent(
        AnalyticsEvent(
          type = "show_failed",
          data =
            mapOf(
              "reason" to e.type.nameBeautified,
              "detailed_reason" to e.message,
              "segment_control_state" to null,
            ) + AdFlowSource.TriggerAdFlowSource().toMap(),
        ),
      )

      for ((adId, view, listener) in banners) {
        listener.onShowFailed(adController?.adInfo(), e)
      }

      return false
    }
  }

  fun startRolling() {
    if (banners.isEmpty())
      return
    // getAndSet makes a second start a no-op while the flag is already set.
    if (running.getAndSet(true))
      return

    // isCancelled != false is true when there is no job, so a loop is launched on the first start
    // or after a cancel.
    if (job?.isCancelled != false) {
      repository.analytics().trackEvent(AnalyticsEvent(type = "show_succeeded"), AdType.BANNER)
      lastResumeTime = System.currentTimeMillis()

      job = CoroutineScope(mainDispatcher).launch {
        while (running.get()) {
          if (firstRun) {
            firstRun = false
          } else {
            val elapsed =
              elapsedMillis + (System.currentTimeMillis() - lastResumeTime)

            // With a 30000 ms interval, 10000 ms carried from before a stop and 5000 ms since
            // resuming, elapsed is 15000, so the loop waits 15000. Past the interval, the counters
            // reset and a full interval is waited.
            val delay: Long = if (elapsed <= rollIntervalMillis) {
              (rollIntervalMillis - elapsed)
            } else {
              elapsedMillis = 0L
              lastResumeTime = System.currentTimeMillis()
              rollIntervalMillis
            }

            delay(delay)
          }

          // Failure and impression callbacks go only to entries whose adId equals currentAdId,
          // while content goes to every view.
          val ads = banners.filter { it.adId == currentAdId }

          // Failed preconditions jump to the next pass, which waits again first.
          if (!arePreconditionsValid())
            continue

          val adEligible = repository.getRepository().eligibleAds()
          val metadata = bannerAdPicker.pick(adEligible, AdFlowSource.TriggerAdFlowSource())

          if (metadata == null) {
            logger.log("showNextBannerAd - NO_AD_AVAILABLE")
            for ((_, _, listener) in ads) {
              listener.onShowFailed(null, ShowError(ShowError.Type.NO_AD_AVAILABLE))
            }
            continue
          }

          val adEntity = Ad(
            adType = AdType.BANNER,
            id = UuidGenerator.INSTANCE.generateUuid().toString(),
            advertId = metadata.advertId,
            targeting = AdFlowSource.TriggerAdFlowSource(),
            segmentControlState = SegmentControlState.NOT_NEEDED,
            emptyMap(),
          )

          // The picked advert is read from AdCatalog as a ProductAdComponent, and its fields fill
          // the view.
          val bannerAd = AdCatalog.find(adEntity.advertId) as ProductAdComponent
          val iconUrl = bannerAd.iconUrl
          val productName = bannerAd.productName
          val price = bannerAd.pricingDescriptionProvider
          // The icon is taken only from the loader's cache, and only when a URL exists.
          val icon = if (iconUrl != null) {
            imageLoader.getCachedAdUnit(iconUrl)
          } else {
            null
          }
          val shortDescription = bannerAd.shortTextProvider

          val adAdvertiser = ProductAdvertiser(
            logger = AdLogger(LogTags.tagFor(ProductAdvertiser::class.java)),
            repository = repository,
            ad = adEntity,
            inAppPurchaseManager = inAppPurchaseManager,
          )

          // adViewListener must be set before the first ad is built, or the !! throws inside the
          // loop.
          val adViewPresenter = AdViewPresenter(
            listener = adViewListener!!,
            monitor = monitor,
            configProvider = configProvider,
            ad = adEntity,
            ioDispatcher = Dispatchers.IO,
            mainDispatcher = Dispatchers.Main,
          )

          // This replaces the previous controller, so clicks and adInfo refer to the newest ad.
          adController = OnlineAdController(
            onlineMonetizationManager = adAdvertiser,
            context = adViewPresenter,
            logger = AdLogger(LogTags.tagFor(OnlineAdController::class.java)),
          )

          val viewContext = AdViewContext(
            title = productName,
            pricing = price,
            icon = icon,
            buttonState = ButtonState.IDLE,
            listener = this@BannerAdRoller,
            shortDescription = shortDescription,
          )

          for ((_, view) in banners) {
            view.updateContent(viewContext)
          }

          repository.analytics().trackEventWithData(
            AnalyticsEvent(type = "show_impression", priority = EventPriority.MEDIUM),
            adEntity,
          )

          adController?.let { controller ->
            controller.initViews()
            for ((_, _, listener) in ads) {
              listener.onShowImpression(controller.adInfo())
            }
          }
        }
      }
    }
  }

  /**
   * Only a running roller is stopped; the time since lastResumeTime is banked before the loop is
   * cancelled.
   */
  fun stopRolling() {
    if (banners.isEmpty()) {
      logger.log("Banner ad roller not initialised.")
      return
    }

    if (!running.getAndSet(false)) {
      logger.log("Banner ad roller already stopped.")
      return
    }

    repository.analytics().trackEvent(AnalyticsEvent.Events.showComplete(), AdType.BANNER)
    elapsedMillis += System.currentTimeMillis() - lastResumeTime
    job?.cancel()
    job = null
  }

  override fun onStart(): Boolean {
    repository.analytics().recordEvent(AdType.BANNER, AdFlowSource.TriggerAdFlowSource(), null)

    if (!arePreconditionsValid())
      return false

    startRolling()
    return true
  }

  override fun onStop() {
    repository.analytics().recordSimpleEvent(AdType.BANNER)
    stopRolling()
  }

  override fun onViewDestroyed(view: TormeraAdView) {
    // Views are removed by equality with the destroyed view.
    banners = banners.filter { it.view != view }

    // With no views left, the loop is cancelled and the running flag is cleared.
    if (banners.isEmpty()) {
      running.set(false)
      job?.cancel()
      job = null
    }
  }

  /**
   * While online, buttons show as pressed, and the callback given to onClick returns them to idle.
   */
  override fun onAdViewClicked(activity: Activity?, action: ActionEvent, clickSource: AdFormat) {
    if (activity == null)
      return

    // Connectivity is read once so that the press and the reset follow the same state.
    val isOffline = !monitor.connectivity.status.isOnline

    if (!isOffline) {
      for ((_, bannerView) in banners) {
        bannerView.updateButtonState(ButtonState.ONLINE_PRESSED)
      }
    }

    adController?.onClick(activity, action, clickSource) {
      if (!isOffline) {
        for ((_, bannerView) in banners) {
          bannerView.updateButtonState(ButtonState.IDLE)
        }
      }
    }
  }
}
