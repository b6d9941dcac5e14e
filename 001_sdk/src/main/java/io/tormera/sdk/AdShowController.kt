/*
 * Shows a fullscreen ad for an event by checking purchase state, picking one of the repository's
 * cached ads, resolving its cached media, building an AdSession, and then launching AdActivity.
 * showAd drives the whole flow and calls consumeSurfaceFlag and startCommunication from within it.
 * The mediation override for the event is read once and removed in a finally block, whether a
 * session is returned or a ShowError escapes. startCommunication puts an AdCommunication into the
 * shared AdSdkRegistry map and passes its id in the launch intent.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.view.Window
import androidx.annotation.UiThread
import io.tormera.sdk.open.ads.AdActivity
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * Orchestrates an ad show attempt: selecting the ad, creating the
 * [AdSession], checking for the kill switch, and launching the ad
 * activity.
 */
internal class AdShowController(
    val breathMonitor: BreathMonitor,
    val repository: AdRepository,
    val storage: PreferenceStore,
    val fullscreenVideoAdPicker: AdSelector,
    val configProvider: ConfigProvider,
    val mediationOverrideCache: SegmentEventsListener,
    val imageLoader: AdUnitRepository,
    val inAppPurchaseManager: InAppPurchaseManager,
    val activePurchasesCache: StorageOperations,
    val logger: Logger,
    val isTormeraDisabled: () -> Boolean = { false },
) {

    @UiThread
    @Throws(ShowError::class)
    suspend fun showAd(
        activity: Activity,
        type: AdType,
        listener: ShowListener,
        event: AdEvent,
        params: Map<String, Any?>,
    ) {
        logger.d { "Attempting to show an ad..." }
        AdFlowReporter.report(configProvider, breathMonitor)

        // A pending purchase stops the attempt before any ad is selected, so nothing is picked,
        // reported as a fill or tracked.
        if (activePurchasesCache.hasPendingPurchase()) {
            throw ShowError(
                ShowError.Type.NO_AD_AVAILABLE,
                "in_game_purchase_pending",
            )
        }

        val cachedAds = this.repository.getRepository().getExpired()
        val selectedAd = fullscreenVideoAdPicker.select(cachedAds, event)
        val fill = AdFlowReporter.fill(cachedAds, selectedAd, event)
        val ad = fill.advertising

        // Resolve the locally cached media for the ad, if it has any
        val cachedMediaPath = if (ad.mediaType != 2 && ad.mediaUrl() != null) {
            // The lookup runs on the video cache's own dispatcher through withContext, so showAd
            // suspends until resolve returns. When mediaType is 2 or there is no media URL, the
            // path stays null.
            val videoCache = fullscreenVideoAdPicker.videoCache
            ad.mediaUrl()?.let { url ->
                withContext(videoCache.dispatcher) { videoCache.resolve(url) }
            }
        } else {
            null
        }

        // The override is read before the try block, and the finally clause removes it on every
        // exit from that block, including the disabled-SDK ShowError.
        val mediationOverride = mediationOverrideCache.getOverride(event)
        val session = try {
            // For Surface events this rewrites the stored ad before the session exists, so the
            // change persists even if a later step throws.
            consumeSurfaceFlag(fill, event)
            val controlState = mediationOverride?.controlState
            val adSession = AdSession(
                type,
                UUIDv7.generate().toString(),
                ad,
                fill.creativeType!!,
                event,
                controlState,
                params,
                cachedMediaPath,
            )
            // When the check returns true, a shadow_start event is still tracked against the fully
            // built session before throwing. The attempt is therefore recorded even though no
            // activity is launched.
            if (this.isTormeraDisabled()) {
                repository.getEventTracker().track(
                    TrackingEvent("shadow_start", priority = EventPriority.MEDIUM),
                    adSession,
                )
                throw ShowError(ShowError.Type.TORMERA_DISABLED)
            }

            val advertisingAdInfo = adSession.ad
            // The impression callback fires before startCommunication, so the listener is told
            // even if registering or launching fails afterwards.
            listener.onShowImpression(
                TormeraAdInfo(
                    advertisingAdInfo.id,
                    adSession.id,
                    adSession.type.name,
                    AdvertisingNames.get(adSession.ad).name,
                    advertisingAdInfo.advertiserName,
                    advertisingAdInfo.pricing.publisherToken,
                    advertisingAdInfo.pricing.originalPrice,
                ),
            )
            adSession
        } finally {
            mediationOverrideCache.removeOverride(event)
        }
        startCommunication(activity, listener, session)
    }

    // Only Surface events touch storage: the selected ad is written back as a copy with isSo set
    // to false. Every other event returns at once.
    suspend fun consumeSurfaceFlag(
        fill: FillResult,
        event: AdEvent,
    ) {
        if (event !is AdEvent.Surface) return
        logger.d { "consumeSurfaceFlag - ${fill.advertising.id}" }
        repository.getRepository().update(listOf(fill.advertising.copy(isSo = false)))
    }

    private fun startCommunication(activity: Activity, listener: ShowListener, session: AdSession) {
        val actionHandler = AdActionHandler(
            ClassLogger(AdActionHandler::class),
            repository,
            session,
            inAppPurchaseManager,
        )
        val adCommunication = AdCommunication(
            session,
            listener,
            repository,
            storage,
            actionHandler,
            breathMonitor,
            configProvider,
            imageLoader,
            UUID.randomUUID().toString(),
        )
        AdSdkRegistry.logger.d { "addCommunication - id = ${adCommunication.id}" }
        val activeCommunications = AdSdkRegistry.activeCommunications
        // The key is a fresh random UUID generated just above, so this check rejects only a
        // colliding id. Registration happens before the intent is built.
        if (activeCommunications.containsKey(adCommunication.id)) {
            throw IllegalStateException("Ad already showing")
        }
        activeCommunications[adCommunication.id] = adCommunication
        val intent = Intent(activity, AdActivity::class.java).apply {
            // On API 30 and above, the context chain is unwrapped through
            // ContextWrapper.baseContext until an Activity is found, and its window's cutout mode
            // is sent. On older APIs, or when no Activity is reached, the extra is null.
            val cutoutMode = if (Build.VERSION.SDK_INT >= 30) {
                var ctx: Context = activity
                var activityWindow: Window? = null
                while (true) {
                    if (ctx is Activity) {
                        activityWindow = ctx.window
                        break
                    }
                    if (ctx !is ContextWrapper) break
                    ctx = ctx.baseContext
                }
                activityWindow?.attributes?.layoutInDisplayCutoutMode
            } else {
                null
            }
            putExtra("pAOKCM", cutoutMode)
            BrowserAutoOpenFlag.applyTo(this, activity)
            putExtra("AD_ACTIVITY_ID_INTENT_KEY", adCommunication.id)
        }
        // startActivity only requests the launch, so showAd returns once the request is made
        // rather than when the ad finishes.
        activity.startActivity(intent)
    }
}
