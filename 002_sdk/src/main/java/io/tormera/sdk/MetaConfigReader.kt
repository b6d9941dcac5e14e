/*
 * Exposes typed settings read live from a cached AdConfig. Each one falls back to a fixed default
 * when the cache is empty or the field is null. Nothing is stored, so every property read goes
 * back to the cache and follows its updates.
 */
package io.tormera.sdk

internal class MetaConfigReader(private val metaCache: DataAccess) {

    private val meta: AdConfig? get() = metaCache.get()

    val isEnabled: Boolean get() = meta?.adAutoAppsheetEnabled ?: false
    /**
     * retryLimit returns playbackSkipDelay, and yields 30 when there is no value.
     */
    val retryLimit: Int get() = meta?.playbackSkipDelay ?: 30
    val isVerbose: Boolean get() = meta?.playbackSkipRewardedLoadingEnabled ?: false
    val pollCount: Int get() = meta?.playbackSkipInterstitialDelay ?: 5
    val isPaused: Boolean get() = meta?.playbackSkipInterstitialLoadingEnabled ?: false
    val isTrackingEnabled: Boolean get() = meta?.adCompletionAutoskipInterstitialEnabled ?: false
    val isAllowed: Boolean get() = meta?.claimRewardStoringEnabled ?: true
    val limit: Int get() = meta?.bannerAdRollerTimeoutSeconds ?: 20
    /**
     * With no configured list, each read builds a new default list of sixteen mediation event
     * names.
     */
    val eventNames: ArrayList<String>
        get() = meta?.externalAnalyticsEvents ?: arrayListOf(
            "mediation_initialize_attempt",
            "mediation_initialize_succeeded",
            "mediation_initialize_failed",
            "mediation_load_attempt",
            "mediation_load_succeeded",
            "mediation_load_failed",
            "mediation_show_attempt",
            "mediation_show_succeeded",
            "mediation_show_failed",
            "mediation_ad_revenue",
            "mediation_hidden",
            "mediation_destroy_attempt",
            "mediation_hide_attempt",
            "mediation_clicked",
            "mediation_reward_received",
            "mediation_extra_param_set"
        )
    /**
     * The remaining properties read HTTP client settings: isCacheable reads the HTTP/2-disabled
     * flag, and timeout, delay, batchSize and maxItems read the connect, call, write and read
     * timeouts in seconds.
     */
    val isCacheable: Boolean get() = meta?.httpClientHttp2Disabled ?: false
    val timeout: Int get() = meta?.httpClientConnectTimeoutSeconds ?: 10
    val delay: Int get() = meta?.httpClientCallTimeoutSeconds ?: 30
    val batchSize: Int get() = meta?.httpClientWriteTimeoutSeconds ?: 10
    val maxItems: Int get() = meta?.httpClientReadTimeoutSeconds ?: 10
}
