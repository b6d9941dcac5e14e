/*
 * Builds the manifest request, sends it and parses the JSON reply. fetchManifest first awaits
 * buildRequestParams, which gathers query parameters from the injected caches, the ID provider,
 * the event queue, shared preferences and the global settings. It then sends those parameters with
 * an apiKey header and a body holding the user context and session depth. The reply text goes
 * through parseManifest and is returned together with the response code in a ManifestResponse.
 */
package io.tormera.sdk

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ManifestApi(
    private val apiKey: String,
    private val idProvider: SdkComponents2,
    private val repository: AdRepository,
    private val httpClient: RequestExecutor,
    private val billingConfigCache: BillingConfigRepository,
    private val activePurchasesCache: ActivePurchasesCache,
    private val userContextCache: ProfileProvider,
    private val sessionDepthCache: DataProvider,
    private val logger: Logger
) {
    /**
     * Created once per ManifestApi and reused by every buildRequestParams call on this instance.
     */
    private val mediaFormatCache = MediaFormatProvider()

    suspend fun fetchManifest(context: Context): ManifestResponse {
        val params = buildRequestParams(context)
        val headers = mapOf("apiKey" to apiKey)
        val body = mapOf(
            "user_context" to userContextCache.getUserContext(),
            "session_depth" to sessionDepthCache.getSessionDepth()
        )

        try {
            val (code, responseBody) = ApiRequest(
                url = "https://api.prod.tormera.io/api/v1/manifest/",
                params = params,
                headers = headers,
                body = body
            ).toRequest()
                .let { httpClient.execute(it) }

            return ManifestResponse(
                responseCode = code,
                manifest = parseManifest(responseBody.string())
            )
        } catch (e: JsonSyntaxException) {
            throw RequestException.Failure(RequestError.DATA_SERIALIZATION_FAILED, e.message)
        }
    }

    fun parseManifest(rawResponse: String): ManifestDTO {
        return ComponentProvider.gson.fromJson(rawResponse, ManifestDTO::class.java)
    }

    suspend fun buildRequestParams(context: Context): Map<String, String> {
        val purchaseQueue: PurchaseQueue = repository.getQueue()
        // Counts only queued items whose event type is IMPRESSION. For example, a queue of 3
        // impressions and 2 other events sends "3".
        val impressionCount = purchaseQueue.loadItems().count { queueItem: QueueItem ->
            queueItem.eventType == AdEventType.IMPRESSION
        }
        val base = mutableMapOf(
            "bundle_id" to context.packageName,
            "cookie_id" to idProvider.getCookie().id,
            "impressions_count" to impressionCount.toString(),
            "video_formats" to mediaFormatCache.supportedFormats(MediaFormatProvider.MediaType.VIDEO)
                .joinToString(","),
            "audio_formats" to mediaFormatCache.supportedFormats(MediaFormatProvider.MediaType.AUDIO)
                .joinToString(",")
        )
        // A null list leaves out purchased_products entirely. An empty list still adds the key
        // with an empty value.
        activePurchasesCache.getActivePurchases()?.let {
            base["purchased_products"] = it.joinToString(",")
        }
        // Runs on the IO dispatcher so the advertising ID lookup does not block the caller's
        // dispatcher.
        val gaid: String = withContext(Dispatchers.IO) {
            idProvider.getAdvertising().getId()
        }
        // An empty ID is left out rather than sent as an empty gaid.
        if (gaid.isNotEmpty()) {
            base["gaid"] = gaid
        }

        billingConfigCache.getConfig()?.let {
            base["billing_country_code"] = it.getCountryCode()
        }

        // TCF: read from dedicated IABTCF prefs, fall back to default prefs
        val tcfStorage = context.getSharedPreferences("IABTCF", Context.MODE_PRIVATE)
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val tcfString = tcfStorage.getString("IABTCF_TCString", null)
            ?: defaultPrefs.getString("IABTCF_TCString", null)
        // If neither preference store holds a TC string, iab_tcf_string is omitted.
        if (tcfString != null) {
            base["iab_tcf_string"] = tcfString
        }

        val deviceInfo = DeviceInfo.instance.getDeviceInfo(context)
        val diagnostics = DiagnosticsProvider.instance.getDiagnostics()

        val tormeraSettings = TormeraAds.getSettings()
        val consentDoNotSell = tormeraSettings.consent.doNotSell
        val consentHasUserConsent = tormeraSettings.consent.hasUserConsent
        val userId = tormeraSettings.client.userId
        val variant = tormeraSettings.client.variant

        val adParams = mutableMapOf<String, String>()
        adParams["consent_do_not_sell"] = consentDoNotSell.toString()
        adParams["consent_has_user_consent"] = consentHasUserConsent.toString()
        if (!userId.isNullOrEmpty()) adParams["client_user_id"] = userId
        // The variant is a single character sent lowercased, so 'B' becomes "b".
        if (variant != null) adParams["client_variant"] = variant.lowercaseChar()
            .toString()

        // Falls back to an empty string, so app_version is always present.
        val sdkVersion = CacheHolder.cachedValue ?: ""

        // Map plus lets later maps win on duplicate keys. A key in deviceInfo, diagnostics or
        // adParams replaces the same key in base, and app_version replaces all of them.
        return base + deviceInfo + diagnostics + adParams + mapOf("app_version" to sdkVersion)
    }
}
