/*
 * Builds the flat string map of parameters sent with SDK events, and a separate map of device
 * identifiers. buildEventParams starts from cached metadata, the token and network state. It then
 * layers on device info, diagnostics, app version, consent and targeting settings, the trusted
 * clock, and the optional ad, flow, click, network, battery and billing fields. Missing metadata
 * fields become empty strings. Missing optional inputs leave their keys out entirely.
 */
package io.tormera.sdk

import android.content.Context

internal class EventDataProvider(
    private val monotonicClock: TimeTracker,
    private val idProvider: SdkComponents2,
    private val networkMonitor: NetworkMonitor,
    private val batteryMonitor: BatteryMonitor,
    private val metaCache: ImpressionListener,
    private val tokenCache: StringProvider,
    private val billingConfigCache: BillingConfigRepository,
) {
    suspend fun buildEventParams(
        context: Context,
        adType: AdType? = null,
        currentAsset: AssetState? = null,
        eventObjectId: String? = null,
        adFlowSource: AdFlowSource? = null,
        segmentControlState: SegmentControlState? = null,
        connectivityState: ConnectivityState? = null,
        clickSource: ClickSource? = null,
        timestamp: String,
    ): Map<String, String> {

        val meta = metaCache.get()
        val token = tokenCache.get()

        // Test mode counts as off when no metadata is cached.
        val isTestMode = meta?.isTestModeEnabled ?: false
        val networkState = networkMonitor.state
        // A connectivityState passed in wins over the live network state. Otherwise a connected
        // network gives ONLINE, which is stored as "online" under "source".
        val connectivity = connectivityState
            ?: if (networkState.isConnected) ConnectivityState.ONLINE else ConnectivityState.OFFLINE

        // bundle_id falls back to the app's package name when metadata is missing or its bundle id
        // is blank.
        val base = mutableMapOf(
            "timestamp" to timestamp,
            "has_connection" to networkState.isConnected.toString(),
            "source" to connectivity.name.lowercase(),
            "is_test_mode" to isTestMode.toString(),
            "country" to (meta?.region ?: ""),
            "app_id" to (meta?.appId ?: ""),
            "bundle_id" to (meta?.bundleId?.takeIf { it.isNotBlank() } ?: context.packageName),
            "app_name" to (meta?.title ?: ""),
            "user_agent" to (meta?.userAgent ?: ""),
            "publisher_id" to (meta?.publisherId ?: ""),
            "token" to (token ?: ""),
        )
        // Each += overwrites keys that are already present, so the order of these additions
        // decides which value wins on a name clash.
        base += DeviceInfo.getDeviceInfo(context)

        base += DiagnosticsProvider.getDiagnostics()

        base += mapOf(
            "app_version" to (AppInfo.appVersion ?: ""),
        )

        val settings = TormeraAds.settings
        val consentMap = mutableMapOf(
            "consent_do_not_sell" to settings.consent.doNotSell.toString(),
            "consent_has_user_consent" to settings.consent.hasUserConsent.toString()
        )
        // An empty user id is left out rather than sent as an empty string.
        settings.userTargeting.userId?.takeIf { it.isNotEmpty() }?.let {
            consentMap["client_user_id"] = it
        }

        // Only the variant's single character is sent, lowercased; for example 'B' becomes "b".
        settings.userTargeting.variant?.let {
            consentMap["client_variant"] = it.lowercaseChar().toString()
        }
        base += consentMap

        // The trusted timestamp is added only when syncTime returns a value.
        monotonicClock.syncTime(null)?.let {
            base["client_trusted_timestamp"] = it.toString()
        }

        // Ad fields appear only when an asset is given. segment_control_state is empty when no
        // state is passed.
        currentAsset?.let {
            val map = mapOf(
                "ad_id" to it.id,
                "ad_format" to (it.type?.category ?: ""),
                "campaign_id" to (it.campaignId ?: ""),
                "goal" to PurchaseTypeNames.toName(it.purchaseStatus),
                "product" to (it.inAppPurchase?.productId ?: ""),
                "segment_control_state" to (segmentControlState?.beautified() ?: ""),
                "should_surface" to it.shouldSurface.toString()
            )
            base += map
        }

        adType?.let { adType ->
            base["ad_type"] = adType.name.lowercase()
        }

        eventObjectId?.let { base["event_object_id"] = it }

        // The flow source contributes its own keys through toMap.
        adFlowSource?.let { base += it.toMap() }

        clickSource?.let { base += mapOf("ui_click_source" to it.name.lowercase()) }

        networkState.connectionType?.let { base += mapOf("network_type" to it.type) }

        batteryMonitor.lastState?.let {
            base += mapOf(
                "battery_percentage" to it.percentage.toString(),
                "battery_charging" to it.charging.toString()
            )
        }

        billingConfigCache.getConfig()
            ?.let { base += mapOf("billing_country_code" to it.countryCode) }

        return base
    }

    /**
     * gaid and android_id keys are always present. The app set, Adjust and AppsFlyer ids are added
     * only when their cached value is non-null.
     */
    fun getDeviceIds(): Map<String, String> {
        val gaid = idProvider.advertising.id
        val androidId = idProvider.android.id
        val appSet = idProvider.appSet.id
        val adjust = idProvider.adjust.cachedAdjustId
        val appsFlyer = idProvider.appsflyer.cachedId

        val base = mutableMapOf(
            "gaid" to gaid,
            "android_id" to androidId,
        )
        appSet?.let { base["app_set_id"] = it }
        adjust?.let { base["adjust_id"] = it }
        appsFlyer?.let { base["appsflyer_id"] = appsFlyer }

        return base
    }
}
