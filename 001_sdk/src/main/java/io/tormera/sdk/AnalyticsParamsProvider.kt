/*
 * Builds the flat string map sent with analytics events by merging publisher config, the cached
 * token, connectivity, battery, device info, global TormeraAds.settings and optional ad data, and
 * separately gathers device and ad identifiers. Base fields fall back to an empty string when
 * their source is null, while each optional section is added only when its input is non-null.
 * Sections are merged in a fixed order into one mutable map, so a later section replaces an
 * earlier value stored under the same key.
 */
package io.tormera.sdk

import android.content.Context
import android.provider.Settings

internal class AnalyticsParamsProvider(
    private val monotonicClock: TimeTracker,
    private val idProvider: SdkComponents2,
    private val networkMonitor: NetworkMonitor,
    private val batteryMonitor: BatteryMonitor,
    private val metaCache: ConfigProvider,
    private val tokenCache: StringHolder,
    private val billingConfigCache: BillingConfigRepository,
) {

    suspend fun buildEventParams(
        context: Context,
        format: AdType?,
        meta: Advertising?,
        adObjectId: String?,
        initialAdEvent: AdFlowSource?,
        segmentControl: SegmentControlState?,
        networkStatus: NetworkStatus?,
        clickSource: ClickSource?,
        renderType: RenderType?,
        timestampStr: String,
        timestamp: Long?
    ): Map<String, String> {
        val publisherConfiguration = metaCache.getMeta()
        val token = tokenCache.get()
        val isTestModeActive = publisherConfiguration?.testModeEnabled ?: false
        val networkCapabilities = networkMonitor.state
        // An explicit networkStatus wins; otherwise the status comes from the monitor, so a null
        // status while connected yields source "online".
        val status = networkStatus
            ?: if (networkCapabilities.isConnected) NetworkStatus.ONLINE else NetworkStatus.OFFLINE

        val metrics = mutableMapOf(
            "timestamp" to timestampStr,
            "has_connection" to networkCapabilities.isConnected.toString(),
            "source" to status.name.lowercase(),
            "is_test_mode" to isTestModeActive.toString(),
            "country" to (publisherConfiguration?.region ?: ""),
            "app_id" to (publisherConfiguration?.appId ?: ""),
            "bundle_id" to (publisherConfiguration?.bundleId?.takeIf { bundlePattern.matches(it) }
                ?: context.packageName),
            "app_name" to (publisherConfiguration?.title ?: ""),
            "user_agent" to (publisherConfiguration?.userAgent ?: ""),
            "publisher_id" to (publisherConfiguration?.publisherId ?: ""),
            "token" to (token ?: "")
        )

        // Merged after the base fields, so a device-info key equal to one of them replaces that
        // value.
        metrics.putAll(DeviceInfo.getDeviceInfo(context))

        val otherParams = mutableMapOf(
            "sdk_version" to "6.3.0",
            "environment_type" to (TormeraAds.settings.environment.type ?: ""),
            "tormera_enabled_value" to when (TormeraAds.settings.client.tormeraEnabled()) {
                // A null from tormeraEnabled() is reported as "unset", separate from an explicit false.
                null -> "unset"
                true -> "enabled"
                false -> "disabled"
            },
            "mediation_enabled" to TormeraAds.settings.environment.mediationEnabled.toString()

        )

        // Falls back to an empty string while CacheHolder holds no cached value.
        otherParams["app_version"] = CacheHolder.cachedValue ?: ""

        metrics.putAll(otherParams)

        val adSpecificInfo = mutableMapOf(
            "consent_do_not_sell" to TormeraAds.settings.consent.doNotSell.toString(),
            "consent_has_user_consent" to TormeraAds.settings.consent.hasUserConsent.toString()
        )

        if (!TormeraAds.settings.client.userId.isNullOrEmpty()) {
            adSpecificInfo["client_user_id"] = TormeraAds.settings.client.userId!!
        }
        if (TormeraAds.settings.client.variant != null) {
            // The variant char is lowercased, so 'B' is sent as "b".
            adSpecificInfo["client_variant"] = TormeraAds.settings.client.variant!!.lowercaseChar().toString()
        }

        metrics.putAll(adSpecificInfo)

        // Added only when syncTime returns a value for the given timestamp; the string timestamp
        // set above is sent either way.
        monotonicClock.syncTime(timestamp)?.let { sharedTime ->
            metrics["client_trusted_timestamp"] = sharedTime.toString()
        }

        // Ad fields are only added when meta is given. An ad without a type is sent as "", and
        // product and product_id carry the same id.
        meta?.let { data ->
            metrics.putAll(
                mapOf(
                    "ad_id" to data.id,
                    "ad_format" to (data.type?.category ?: ""),
                    "campaign_id" to (data.campaignId ?: ""),
                    "goal" to PurchaseTypeNames.toName(data.purchaseStatus),
                    "product" to (data.inAppPurchase?.productId ?: ""),
                    "product_id" to (data.inAppPurchase?.productId ?: ""),
                    "segment_control_state" to (segmentControl?.beautified() ?: ""),
                    "should_surface" to data.shouldSurface.toString()
                )
            )
        }

        format?.let {
            metrics["ad_type"] = it.name.lowercase()
        }

        // event_object_id and overlay are set together, so renderType is ignored without an
        // adObjectId, and a null renderType falls back to NATIVE's apiValue.
        adObjectId?.let {
            metrics["event_object_id"] = it
            metrics["overlay"] = (renderType ?: RenderType.NATIVE).apiValue
        }

        initialAdEvent?.let {
            // Merged late, so its keys replace any earlier entries of the same name.
            metrics.putAll(it.toMap())
        }

        clickSource?.let {
            metrics["ui_click_source"] = it.name.lowercase()
        }

        networkCapabilities.connectionType?.let {
            val networkInfo = it
            metrics["network_type"] = networkInfo.type
        }

        batteryMonitor.lastState?.let { batteryState ->
            metrics["battery_percentage"] = batteryState.percentage.toString()
            metrics["battery_charging"] = batteryState.isCharging.toString()
        }

        billingConfigCache.getConfig()?.let {
            metrics["billing_country_code"] = it.countryCode
        }

        return metrics
    }


    /**
     * gaid and android_id are written unconditionally, while app_set_id, adjust_id and
     * appsflyer_id are added only when their source has a non-null value.
     */
    fun getAdvertisingIdentifiers(): Map<String, String> {

        val gsaId = idProvider.advertising.key
        val androidId = Settings.Secure.getString(
            idProvider.android.context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        val appSetId = idProvider.appSet.id
        val adjustId = idProvider.adjust.cachedAdjustId
        val appsflyerId = idProvider.appsflyer.cachedId

        val identifiers = mutableMapOf<String, String>()
        identifiers["gaid"] = gsaId
        identifiers["android_id"] = androidId
        appSetId?.let { identifiers["app_set_id"] = it }
        adjustId?.let { identifiers["adjust_id"] = it }
        appsflyerId?.let { identifiers["appsflyer_id"] = it }

        return identifiers
    }

    private companion object {
        /**
         * An Android application id: two or more dot-separated segments, each starting with a
         * letter, e.g. "com.example.game".
         */
        val bundlePattern = Regex("^[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+$")
    }
}
