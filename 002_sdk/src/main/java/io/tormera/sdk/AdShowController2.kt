/*
 * Shows a fullscreen ad: it checks that ads are enabled, then picks an ad record from the
 * session's rewards for the given flow source, builds a PlayerAdObject, reports the impression and
 * picks a monetization handler. It then registers an AdActivityCommunication in AdActivityRegistry
 * and launches AdActivity. The segment session is fetched before it is saved, and it is also saved
 * when selection fails. The same random communication id is both the registry key and the intent
 * extra.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Intent
import android.os.Build
import androidx.annotation.UiThread
import io.tormera.sdk.OrientationActivity.Companion.putOrientationExtra
import io.tormera.sdk.open.ads.AdActivity
import java.util.UUID
import kotlinx.coroutines.Dispatchers

/**
 * Intent extra key under which the communication id is sent to AdActivity.
 */
private const val AD_ACTIVITY_ID_INTENT_KEY = "AD_ACTIVITY_ID_INTENT_KEY"

internal class AdShowController2(
    val breathMonitor: BreathMonitor,
    val repository: AdRepository,
    val storage: BannerStorage,
    val rewardsManager: ItemCache,
    val fullscreenVideoAdPicker: AdPicker,
    val appSheetDisplayController: AdScreenHost,
    val configProvider: ConfigProvider,
    val mediationOverrideCache: SegmentEventsListener,
    val assetCacheCleaner: EventBatchSaver,
    val imageLoader: ConfigProvider2,
    val appStore: ActivityActionHandler,
    val inAppPurchaseManager: InAppPurchaseManager,
    val activePurchasesCache: StorageOperations,
    val logger: Logger
) {

    /**
     * Must run on the main thread. Besides what checkAdsEnabled throws, it can throw ShowError
     * from ad selection, and IllegalStateException when the ad has no monetization info or the id
     * is already registered.
     */
    @UiThread
    suspend fun showAd(
        activity: Activity,
        adType: AdType,
        listener: ShowListener,
        flowSource: AdFlowSource,
        surfaceMetadata: Map<String, Any>
    ) {
        // Runs first, so when ads are disabled the call fails before the session or the picker is
        // touched.
        AdsValidator.checkAdsEnabled(configProvider, breathMonitor)

        val adRecord = try {
            // The candidates are the session's rewards, filtered according to whether
            // activePurchasesCache is enabled.
            val purchasedAds = repository.session.rewards
            val availableAds =
                AdsValidator.filterNonPurchaseAds(purchasedAds, activePurchasesCache.isEnabled())

            val selectedAd =
                fullscreenVideoAdPicker.pickAd(availableAds, flowSource)

            // selectAd gets both the filtered list and the picker's choice, and its result
            // supplies the ad and its metadata.
            val advertising =
                AdsValidator.selectAd(availableAds, selectedAd, flowSource)

            advertising
        } catch (e: ShowError) {
            // On a selection failure the segment session is still saved before the error goes
            // back to the caller.
            mediationOverrideCache.saveSession(flowSource)
            throw e
        }

        // Read before the saveSession call below, so segmentControlState reflects the state from
        // before this show. A null session gives a null segmentControlState.
        val mediationSession = mediationOverrideCache.fetchSession(flowSource)

        // Automatically shown ads consume their surface flag
        if (flowSource is AdFlowSource.AutomaticAdFlowSource) {
            logger.d("consumeSurfaceFlag - ${adRecord.ad.id}")
            // Stores a copy with shouldSurface set to false. For other flow sources the stored
            // flag stays as it was.
            repository.session.saveRewards(
                listOf(
                    adRecord.ad.copy(
                        shouldSurface = false
                    )
                )
            )
        }

        // objectId is a new UUID for each show and is separate from the communication id generated
        // below.
        val playerAdObject = PlayerAdObject(
            type = adType,
            objectId = UuidGenerator.INSTANCE.generateUuid().toString(),
            advertising = adRecord.ad,
            player = adRecord.metadata!!,
            adFlowSource = flowSource,
            segmentControlState = mediationSession?.segmentControlState,
            extras = surfaceMetadata
        )

        // The impression is reported before saveSession, before the handler is chosen and before the
        // activity is launched.
        listener.onShowImpression(
            TormeraAdInfo(
                playerAdObject.advertising.id,
                playerAdObject.objectId,
                adType.name,
                playerAdObject.advertising
                    .createAdProvider().id,
                playerAdObject.advertising.campaignId
            )
        )

        mediationOverrideCache.saveSession(flowSource)

        // Branch order matters: an ad with inAppPurchase uses the IO-dispatched handler even if
        // targetApp is also set. targetApp alone gets the Main-dispatched handler. When the
        // exception is thrown, the impression has already been reported and the session saved.
        val amh: OnlineAppStoreTracker = when {
            playerAdObject.advertising.inAppPurchase != null ->
                MonetizationActionHandler(
                    TaggedLogger(ClassNameUtils.getSimpleClassName(MonetizationActionHandler::class.java)),
                    repository,
                    playerAdObject,
                    inAppPurchaseManager,
                    Dispatchers.IO
                )
            playerAdObject.advertising.targetApp != null ->
                MonetizationHandler(
                    TaggedLogger(ClassNameUtils.getSimpleClassName(MonetizationHandler::class.java)),
                    repository,
                    playerAdObject,
                    appStore,
                    Dispatchers.Main
                )
            else -> throw IllegalStateException("Advertising missing monetization action info")
        }
        val communication = AdActivityCommunication(
            playerAdObject,
            listener,
            repository,
            storage,
            assetCacheCleaner,
            appSheetDisplayController,
            amh,
            breathMonitor,
            configProvider,
            rewardsManager,
            imageLoader,
            UUID.randomUUID().toString()
        )

        AdActivityRegistry.logger.d("addCommunication - id = ${communication.id}")
        // A clash throws before anything is registered or launched.
        if (AdActivityRegistry.communications.containsKey(communication.id)) {
            throw IllegalStateException("Ad already showing")
        }
        AdActivityRegistry.communications[communication.id] = communication

        val intent = Intent(activity, AdActivity::class.java)
        // Forward the host activity's display cutout mode to the ad activity
        val layoutInDisplayCutoutMode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.getWindow()?.attributes
                ?.layoutInDisplayCutoutMode else null
        intent.putExtra(
            "pAOKCM",
            layoutInDisplayCutoutMode
        )
        intent.putOrientationExtra(activity)
        intent.putExtra(AD_ACTIVITY_ID_INTENT_KEY, communication.id)
        // startActivity only requests the launch, so showAd returns before the ad is on screen.
        activity.startActivity(intent)
    }
}
