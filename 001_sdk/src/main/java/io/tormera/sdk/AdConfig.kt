/*
 * Holds a configuration payload that Gson fills from JSON, matching each property by the key in
 * its @SerializedName, and then offers it read-only to the rest of the SDK. Every setter is
 * private, so outside this class values come only from deserialization, and Gson writes the
 * backing fields directly by reflection. A key missing from the JSON leaves its property null, so
 * each reader must choose its own fallback. toString, hashCode and equals all walk the same full
 * set of properties, and each of them reads appId, which has no null state.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * Gson builds instances through the implicit no-argument constructor, so every nullable property
 * starts as null and keeps that value unless its key is present. A new property has to be added to
 * toString, hashCode and equals as well; otherwise two configs that differ only in that property
 * compare equal and hash the same.
 */
internal class AdConfig {
    /**
     * A null ttl means the key was absent, while a JSON 0 arrives as 0, so the two cases stay
     * distinct for readers.
     */
    @SerializedName(value = "ttl")
    var ttl: Int? = null
        private set

    /**
     * lateinit gives appId no null state. If the JSON lacks app_id, or sends it as null, the field
     * stays unset, and any read throws UninitializedPropertyAccessException, including reads from
     * toString, hashCode or equals.
     */
    @SerializedName(value = "app_id")
    lateinit var appId: String
        private set

    @SerializedName(value = "title")
    var title: String? = null
        private set

    @SerializedName(value = "platform")
    var platform: String? = null
        private set

    @SerializedName(value = "bundle_id")
    var bundleId: String? = null
        private set

    @SerializedName(value = "publisher_id")
    var publisherId: String? = null
        private set

    @SerializedName(value = "publisher_name")
    var publisherName: String? = null
        private set

    @SerializedName(value = "user_agent")
    var userAgent: String? = null
        private set

    @SerializedName(value = "region")
    var region: String? = null
        private set

    /**
     * Boolean? properties have three states: true, false, or null when the key is absent. A check
     * such as == true therefore treats an absent key as false.
     */
    @SerializedName(value = "test_mode_enabled")
    var testModeEnabled: Boolean? = null
        private set

    @SerializedName(value = "is_fullscreen_cta_enabled")
    var fullscreenCtaEnabled: Boolean? = null
        private set

    @SerializedName(value = "playback_mute_by_default_enabled")
    var playbackMuteByDefaultEnabled: Boolean? = null
        private set

    /**
     * seconds
     */
    @SerializedName(value = "playback_skip_delay")
    var playbackSkipDelay: Int? = null
        private set

    @SerializedName(value = "playback_skip_rewarded_loading_enabled")
    var playbackSkipRewardedLoadingEnabled: Boolean? = null
        private set

    /**
     * seconds
     */
    @SerializedName(value = "playback_skip_interstitial_delay")
    var playbackSkipInterstitialDelay: Int? = null
        private set

    @SerializedName(value = "playback_skip_interstitial_loading_enabled")
    var playbackSkipInterstitialLoadingEnabled: Boolean? = null
        private set

    @SerializedName(value = "playback_online_enabled")
    var playbackOnlineEnabled: Boolean? = null
        private set

    @SerializedName(value = "playback_close_after_purchase_enabled")
    var playbackCloseAfterPurchaseEnabled: Boolean? = null
        private set

    @SerializedName(value = "ad_completion_autoskip_interstitial_enabled")
    var adCompletionAutoskipInterstitialEnabled: Boolean? = null
        private set

    @SerializedName(value = "ad_completion_autoskip_rewarded_enabled")
    var adCompletionAutoskipRewardedEnabled: Boolean? = null
        private set

    /**
     * seconds
     */
    @SerializedName(value = "ad_completion_close_delay")
    var adCompletionCloseDelay: Int? = null
        private set

    /**
     * seconds
     */
    @SerializedName(value = "ad_completion_offline_close_delay")
    var adCompletionOfflineCloseDelay: Int? = null
        private set

    /**
     * seconds
     */
    @SerializedName(value = "banner_ad_roller_timeout_seconds")
    var bannerAdRollerTimeoutSeconds: Int? = null
        private set

    @SerializedName(value = "is_event_detailed_reason_enabled")
    var eventDetailedReasonEnabled: Boolean? = null
        private set

    /**
     * In toString output this value is labelled completeShowOnAppForceClose, so search logs by
     * that label and not by the property name.
     */
    @SerializedName(value = "give_offline_reward_for_app_force_close")
    var giveOfflineRewardForAppForceClose: Boolean? = null
        private set

    /**
     * seconds
     */
    @SerializedName(value = "playback_unresponsive_timer_seconds")
    var playbackUnresponsiveTimerSeconds: Int? = null
        private set

    @SerializedName(value = "is_show_fail_for_missing_manual_product_enabled")
    var showFailForMissingManualProductEnabled: Boolean? = null
        private set

    /**
     * Gson builds the declared ArrayList for this key. A JSON [] yields an empty list, which is
     * distinct from the null left by an absent key.
     */
    @SerializedName(value = "external_analytics_events")
    var externalAnalyticsEvents: ArrayList<String>? = null
        private set

    @SerializedName(value = "is_external_analytics_enabled")
    var externalAnalyticsEnabled: Boolean? = null
        private set

    /**
     * These lists are mutable. Changing one after the config has been used as a hash key changes
     * the config's hashCode and can lose it in a HashSet or HashMap.
     */
    @SerializedName(value = "session_depth_events")
    var sessionDepthEvents: ArrayList<String>? = null
        private set

    @SerializedName(value = "session_depth_differentiators")
    var sessionDepthDifferentiators: ArrayList<String>? = null
        private set

    /**
     * Gson deserializes this as a nested object, using EventsPriorityDTO's own field mapping.
     */
    @SerializedName(value = "events_priority")
    var eventsPriority: EventsPriorityDTO? = null
        private set

    @SerializedName(value = "allowed_on_action_event_type")
    var allowedOnActionEventTypes: ArrayList<String>? = null
        private set

    @SerializedName(value = "user_context_refetch_enabled")
    var userContextRefetchEnabled: Boolean? = null
        private set

    /**
     * seconds
     */
    @SerializedName(value = "user_context_refetch_throttle_delay")
    var userContextRefetchThrottleDelaySeconds: Int? = null
        private set

    /**
     * seconds
     */
    @SerializedName(value = "manifest_fetch_fixed_interval_seconds")
    var manifestFetchFixedIntervalSeconds: Int? = null
        private set

    @SerializedName(value = "is_active_purchases_sync_enabled")
    var activePurchasesSyncEnabled: Boolean? = null
        private set

    @SerializedName(value = "http_client_http2_disabled")
    var httpClientHttp2Disabled: Boolean? = null
        private set

    /**
     * seconds
     */
    @SerializedName(value = "http_client_connect_timeout_seconds")
    var httpClientConnectTimeoutSeconds: Int? = null
        private set

    /**
     * seconds
     */
    @SerializedName(value = "http_client_call_timeout_seconds")
    var httpClientCallTimeoutSeconds: Int? = null
        private set

    /**
     * seconds
     */
    @SerializedName(value = "http_client_write_timeout_seconds")
    var httpClientWriteTimeoutSeconds: Int? = null
        private set

    /**
     * seconds
     */
    @SerializedName(value = "http_client_read_timeout_seconds")
    var httpClientReadTimeoutSeconds: Int? = null
        private set

    @SerializedName(value = "app_store_id")
    var appStoreId: String? = null
        private set

    @SerializedName(value = "ad_auto_appsheet_enabled")
    var adAutoAppsheetEnabled: Boolean? = null
        private set

    @SerializedName(value = "playback_offline_enabled")
    var playbackOfflineEnabled: Boolean? = null
        private set

    /**
     * No unit note accompanies this delay, unlike the neighbouring delay fields, so check its
     * readers before assuming seconds.
     */
    @SerializedName(value = "ad_completion_automatic_appsheet_delay")
    var adCompletionAutomaticAppsheetDelay: Int? = null
        private set

    @SerializedName(value = "claim_reward_combine_rewards_enabled")
    var claimRewardCombineRewardsEnabled: Boolean? = null
        private set

    @SerializedName(value = "claim_reward_storing_enabled")
    var claimRewardStoringEnabled: Boolean? = null
        private set

    @SerializedName(value = "offline_notification_autoclose_delay_seconds")
    var offlineNotificationAutocloseDelaySeconds: Int? = null
        private set

    /**
     * Builds a one-line dump of every property for logging. The labels are written by hand and
     * several differ from the property names: playbackSkipDelay prints as
     * playbackSkipButtonRewardedDelaySeconds, and fullscreenCtaEnabled as isFullscreenCTAEnabled.
     * Because appId is read here, logging a config built from JSON without app_id throws instead
     * of printing.
     */
    override fun toString(): String {
        return "MetaDTO(ttl=$ttl, appId=$appId, title=$title, platform=$platform," +
                " bundleId=$bundleId, publisherId=$publisherId, publisherName=$publisherName," +
                " userAgent=$userAgent, region=$region, testModeEnabled=$testModeEnabled," +
                " isFullscreenCTAEnabled=$fullscreenCtaEnabled," +
                " playbackMuteByDefaultEnabled=$playbackMuteByDefaultEnabled," +
                " playbackSkipButtonRewardedDelaySeconds=$playbackSkipDelay," +
                " playbackSkipRewardedLoadingEnabled=$playbackSkipRewardedLoadingEnabled," +
                " playbackSkipButtonInterstitialDelaySeconds=$playbackSkipInterstitialDelay," +
                " playbackSkipInterstitialLoadingEnabled=$playbackSkipInterstitialLoadingEnabled," +
                " playbackOnlineEnabled=$playbackOnlineEnabled," +
                " playbackCloseAfterPurchaseEnabled=$playbackCloseAfterPurchaseEnabled," +
                " adCompletionAutoSkipInterstitialEnabled=$adCompletionAutoskipInterstitialEnabled," +
                " adCompletionAutoSkipRewardedEnabled=$adCompletionAutoskipRewardedEnabled," +
                " adCompletionCloseButtonDelaySeconds=$adCompletionCloseDelay," +
                " adCompletionOfflineCloseButtonDelaySeconds=$adCompletionOfflineCloseDelay," +
                " bannerAdRollerTimeoutSeconds=$bannerAdRollerTimeoutSeconds," +
                " isEventDetailedReasonEnabled=$eventDetailedReasonEnabled," +
                " completeShowOnAppForceClose=$giveOfflineRewardForAppForceClose, playbackUnresponsiveTimerSeconds=$playbackUnresponsiveTimerSeconds," +
                " isShowFailForMissingManualProductEnabled=$showFailForMissingManualProductEnabled," +
                " externalAnalyticsEvents=$externalAnalyticsEvents, isExternalAnalyticsEnabled=$externalAnalyticsEnabled," +
                " sessionDepthEvents=$sessionDepthEvents, sessionDepthDifferentiators=$sessionDepthDifferentiators," +
                " eventsPriority=$eventsPriority, allowedOnActionEventTypes=$allowedOnActionEventTypes," +
                " userContextRefetchEnabled=$userContextRefetchEnabled," +
                " userContextRefetchThrottleDelaySeconds=$userContextRefetchThrottleDelaySeconds," +
                " manifestFetchFixedIntervalSeconds=$manifestFetchFixedIntervalSeconds," +
                " isActivePurchasesSyncEnabled=$activePurchasesSyncEnabled," +
                " httpClientHttp2Disabled=$httpClientHttp2Disabled," +
                " httpClientConnectTimeoutSeconds=$httpClientConnectTimeoutSeconds," +
                " httpClientCallTimeoutSeconds=$httpClientCallTimeoutSeconds," +
                " httpClientWriteTimeoutSeconds=$httpClientWriteTimeoutSeconds," +
                " httpClientReadTimeoutSeconds=$httpClientReadTimeoutSeconds," +
                " appStoreId=$appStoreId," +
                " adAutoAppsheetEnabled=$adAutoAppsheetEnabled," +
                " playbackOfflineEnabled=$playbackOfflineEnabled," +
                " adCompletionAutomaticAppsheetDelay=$adCompletionAutomaticAppsheetDelay," +
                " claimRewardCombineRewardsEnabled=$claimRewardCombineRewardsEnabled," +
                " claimRewardStoringEnabled=$claimRewardStoringEnabled," +
                " offlineNotificationAutocloseDelaySeconds=$offlineNotificationAutocloseDelaySeconds)"
    }

    /**
     * Folds each property into result in the same order that equals checks them: multiply by 31,
     * then add the property's hash, or 0 for null. Int overflow simply wraps. For ttl = 60 and an
     * appId hashing to h, the first two steps give 60 and then 31 * 60 + h = 1860 + h.
     */
    @Suppress("ComplexMethod")
    override fun hashCode(): Int {
        // ttl is nullable but needs no elvis operator, because Kotlin's hashCode extension on a
        // nullable receiver returns 0 for null, the same value as the ?: 0 used below.
        var result = ttl.hashCode()
        // appId is read without a guard. Putting a config that lacks app_id into a HashSet, or
        // using it as a HashMap key, therefore throws here.
        result = 31 * result + appId.hashCode()
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (platform?.hashCode() ?: 0)
        result = 31 * result + (bundleId?.hashCode() ?: 0)
        result = 31 * result + (publisherId?.hashCode() ?: 0)
        result = 31 * result + (publisherName?.hashCode() ?: 0)
        result = 31 * result + (userAgent?.hashCode() ?: 0)
        result = 31 * result + (region?.hashCode() ?: 0)
        result = 31 * result + (testModeEnabled?.hashCode() ?: 0)
        result = 31 * result + (fullscreenCtaEnabled?.hashCode() ?: 0)
        result = 31 * result + (playbackMuteByDefaultEnabled?.hashCode() ?: 0)
        result = 31 * result + (playbackSkipDelay?.hashCode() ?: 0)
        result = 31 * result + (playbackSkipRewardedLoadingEnabled?.hashCode() ?: 0)
        result = 31 * result + (playbackSkipInterstitialDelay?.hashCode() ?: 0)
        result = 31 * result + (playbackSkipInterstitialLoadingEnabled?.hashCode() ?: 0)
        result = 31 * result + (playbackOnlineEnabled?.hashCode() ?: 0)
        result = 31 * result + (playbackCloseAfterPurchaseEnabled?.hashCode() ?: 0)
        result = 31 * result + (adCompletionAutoskipInterstitialEnabled?.hashCode() ?: 0)
        result = 31 * result + (adCompletionAutoskipRewardedEnabled?.hashCode() ?: 0)
        result = 31 * result + (adCompletionCloseDelay?.hashCode() ?: 0)
        result = 31 * result + (adCompletionOfflineCloseDelay?.hashCode() ?: 0)
        result = 31 * result + (bannerAdRollerTimeoutSeconds?.hashCode() ?: 0)
        result = 31 * result + (eventDetailedReasonEnabled?.hashCode() ?: 0)
        result = 31 * result + (giveOfflineRewardForAppForceClose?.hashCode() ?: 0)
        result = 31 * result + (playbackUnresponsiveTimerSeconds?.hashCode() ?: 0)
        result = 31 * result + (showFailForMissingManualProductEnabled?.hashCode() ?: 0)
        // An empty list hashes to 1 and a missing list to 0, so [] and an absent key give
        // different results, matching how equals tells them apart.
        result = 31 * result + (externalAnalyticsEvents?.hashCode() ?: 0)
        result = 31 * result + (externalAnalyticsEnabled?.hashCode() ?: 0)
        result = 31 * result + (sessionDepthEvents?.hashCode() ?: 0)
        result = 31 * result + (sessionDepthDifferentiators?.hashCode() ?: 0)
        result = 31 * result + (eventsPriority?.hashCode() ?: 0)
        result = 31 * result + (allowedOnActionEventTypes?.hashCode() ?: 0)
        result = 31 * result + (userContextRefetchEnabled?.hashCode() ?: 0)
        result = 31 * result + (userContextRefetchThrottleDelaySeconds?.hashCode() ?: 0)
        result = 31 * result + (manifestFetchFixedIntervalSeconds?.hashCode() ?: 0)
        result = 31 * result + (activePurchasesSyncEnabled?.hashCode() ?: 0)
        result = 31 * result + (httpClientHttp2Disabled?.hashCode() ?: 0)
        result = 31 * result + (httpClientConnectTimeoutSeconds?.hashCode() ?: 0)
        result = 31 * result + (httpClientCallTimeoutSeconds?.hashCode() ?: 0)
        result = 31 * result + (httpClientWriteTimeoutSeconds?.hashCode() ?: 0)
        result = 31 * result + (httpClientReadTimeoutSeconds?.hashCode() ?: 0)
        result = 31 * result + (appStoreId?.hashCode() ?: 0)
        result = 31 * result + (adAutoAppsheetEnabled?.hashCode() ?: 0)
        result = 31 * result + (playbackOfflineEnabled?.hashCode() ?: 0)
        result = 31 * result + (adCompletionAutomaticAppsheetDelay?.hashCode() ?: 0)
        result = 31 * result + (claimRewardCombineRewardsEnabled?.hashCode() ?: 0)
        result = 31 * result + (claimRewardStoringEnabled?.hashCode() ?: 0)
        result = 31 * result + (offlineNotificationAutocloseDelaySeconds?.hashCode() ?: 0)
        // Equal configs always yield equal results here, because every property that equals
        // compares is also mixed in above.
        return result
    }

    /**
     * Compares every property with Kotlin's null-safe ==, so two nulls match and a null never
     * matches a value. The first difference returns false without checking the rest.
     */
    @Suppress("ComplexMethod")
    override fun equals(other: Any?): Boolean {
        // This identity shortcut also means that comparing an instance with itself never reads
        // appId, so it cannot throw even when app_id was missing.
        if (this === other) return true
        // AdConfig is final, so this is-check admits only AdConfig instances, and equality stays
        // symmetric.
        if (other !is AdConfig) return false

        if (ttl != other.ttl) return false
        // Throws if either side never had appId set.
        if (appId != other.appId) return false
        if (title != other.title) return false
        if (platform != other.platform) return false
        if (bundleId != other.bundleId) return false
        if (publisherId != other.publisherId) return false
        if (publisherName != other.publisherName) return false
        if (userAgent != other.userAgent) return false
        if (region != other.region) return false
        if (testModeEnabled != other.testModeEnabled) return false
        if (fullscreenCtaEnabled != other.fullscreenCtaEnabled) return false
        if (playbackMuteByDefaultEnabled != other.playbackMuteByDefaultEnabled) return false
        if (playbackSkipDelay != other.playbackSkipDelay) return false
        if (playbackSkipRewardedLoadingEnabled != other.playbackSkipRewardedLoadingEnabled) return false
        if (playbackSkipInterstitialDelay != other.playbackSkipInterstitialDelay) return false
        if (playbackSkipInterstitialLoadingEnabled != other.playbackSkipInterstitialLoadingEnabled) return false
        if (playbackOnlineEnabled != other.playbackOnlineEnabled) return false
        if (playbackCloseAfterPurchaseEnabled != other.playbackCloseAfterPurchaseEnabled) return false
        if (adCompletionAutoskipInterstitialEnabled != other.adCompletionAutoskipInterstitialEnabled) return false
        if (adCompletionAutoskipRewardedEnabled != other.adCompletionAutoskipRewardedEnabled) return false
        if (adCompletionCloseDelay != other.adCompletionCloseDelay) return false
        if (adCompletionOfflineCloseDelay != other.adCompletionOfflineCloseDelay) return false
        if (bannerAdRollerTimeoutSeconds != other.bannerAdRollerTimeoutSeconds) return false
        if (eventDetailedReasonEnabled != other.eventDetailedReasonEnabled) return false
        if (giveOfflineRewardForAppForceClose != other.giveOfflineRewardForAppForceClose) return false
        if (playbackUnresponsiveTimerSeconds != other.playbackUnresponsiveTimerSeconds) return false
        if (showFailForMissingManualProductEnabled != other.showFailForMissingManualProductEnabled) return false
        // List equality is by element and order, so the same event names in a different order make
        // two configs unequal.
        if (externalAnalyticsEvents != other.externalAnalyticsEvents) return false
        if (externalAnalyticsEnabled != other.externalAnalyticsEnabled) return false
        if (sessionDepthEvents != other.sessionDepthEvents) return false
        if (sessionDepthDifferentiators != other.sessionDepthDifferentiators) return false
        // Equality here is only as deep as EventsPriorityDTO's own equals, and hashCode relies on
        // that type's hashCode agreeing with it.
        if (eventsPriority != other.eventsPriority) return false
        if (allowedOnActionEventTypes != other.allowedOnActionEventTypes) return false
        if (userContextRefetchEnabled != other.userContextRefetchEnabled) return false
        if (userContextRefetchThrottleDelaySeconds != other.userContextRefetchThrottleDelaySeconds) return false
        if (manifestFetchFixedIntervalSeconds != other.manifestFetchFixedIntervalSeconds) return false
        if (activePurchasesSyncEnabled != other.activePurchasesSyncEnabled) return false
        if (httpClientHttp2Disabled != other.httpClientHttp2Disabled) return false
        if (httpClientConnectTimeoutSeconds != other.httpClientConnectTimeoutSeconds) return false
        if (httpClientCallTimeoutSeconds != other.httpClientCallTimeoutSeconds) return false
        if (httpClientWriteTimeoutSeconds != other.httpClientWriteTimeoutSeconds) return false
        if (httpClientReadTimeoutSeconds != other.httpClientReadTimeoutSeconds) return false
        if (appStoreId != other.appStoreId) return false
        if (adAutoAppsheetEnabled != other.adAutoAppsheetEnabled) return false
        if (playbackOfflineEnabled != other.playbackOfflineEnabled) return false
        if (adCompletionAutomaticAppsheetDelay != other.adCompletionAutomaticAppsheetDelay) return false
        if (claimRewardCombineRewardsEnabled != other.claimRewardCombineRewardsEnabled) return false
        if (claimRewardStoringEnabled != other.claimRewardStoringEnabled) return false
        if (offlineNotificationAutocloseDelaySeconds != other.offlineNotificationAutocloseDelaySeconds) return false

        return true
    }
}
