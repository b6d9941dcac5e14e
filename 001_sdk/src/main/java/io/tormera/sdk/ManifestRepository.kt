/*
 * Builds and sends the manifest request, then parses the JSON reply into a ManifestDTO.
 * buildRequestParams gathers app, device, identifier, consent and settings values as query
 * parameters. fetchManifest adds the API key header and a body of cached user context, session
 * depth, mediation revenue and owned products. The user context read before the request is
 * returned with the parsed manifest.
 */
package io.tormera.sdk

import android.content.Context
import androidx.compose.runtime.internal.StabilityInferred
import androidx.preference.PreferenceManager
import com.google.gson.JsonSyntaxException
import java.net.MalformedURLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
internal class ManifestRepository(
    private val apiKey: String,
    private val idProvider: SdkComponents2,
    private val httpClient: RequestExecutor,
    private val billingConfigCache: BillingConfigRepository,
    private val activePurchasesCache: StorageOperations,
    private val userContextCache: AttributesProvider,
    private val sessionDepthCache: EventCounter,
    private val mediationRevenueCache: MediationEventHandler,
    private val ownedGameProductsCache: ItemsHolder,
    private val initTimeMillis: Long,
    private val logger: Logger,
    private val elapsedRealtime: () -> Long,
) {
    /**
     * Queried for supported video and audio formats each time parameters are built.
     */
    private val formatSupport: FormatSupport = FormatSupport()

    @Throws(MalformedURLException::class, AdException::class)
    suspend fun fetchManifest(context: Context): ManifestResponse {
        val requestParams = buildRequestParams(context)
        val headers = mapOf("apiKey" to apiKey)

        // Read once, so the same snapshot is both sent in the body and returned in
        // ManifestResponse.
        val userContext = userContextCache.get()
        val extraFields = mutableMapOf<String, Any?>(
            "user_context" to userContext,
            "session_depth" to sessionDepthCache.getRecords(),
            "mediation_revenue" to mediationRevenueCache.get(),
        )
        val ownedProducts = ownedGameProductsCache.items
        // owned_game_products is left out of the body entirely when there are no items, rather
        // than sent empty.
        if (ownedProducts.isNotEmpty()) {
            extraFields["owned_game_products"] = ownedProducts
        }
        val request = ApiRequest(
            url = "https://api.prod.adsdk.example/api/v1/manifest/",
            parameters = requestParams,
            headers = headers,
            body = extraFields,
        ).toRequest()

        try {
            val response = httpClient.execute(request)

            return ManifestResponse(
                responseCode = response.code,
                manifest = parseManifest(response.body.string()),
                userContext = userContext,
            )
        } catch (e: AdException) {
            logger.debug("fetchManifest: HTTP request failed")
            throw e
        } catch (e: JsonSyntaxException) {
            logger.debug("fetchManifest: Failed to parse manifest")
            // A JSON parse error leaves as a ReasonAdException with DATA_SERIALIZATION_FAILED,
            // carrying the original message.
            throw AdException.ReasonAdException(DataErrorType.DATA_SERIALIZATION_FAILED, e.message)
        }
    }

    private fun parseManifest(raw: String): ManifestDTO {
        return ComponentProvider.gson.fromJson(raw, ManifestDTO::class.java)
    }

    private suspend fun buildRequestParams(context: Context): Map<String, String> {
        // time_since_init is the elapsed time since init: elapsedRealtime() 15000 and
        // initTimeMillis 12000 give "3000". Later puts overwrite earlier keys, so step order
        // decides which value wins for a shared key.
        val params = mutableMapOf(
            "bundle_id" to context.packageName,
            "cookie_id" to idProvider.cookie.id,
            "video_formats" to formatSupport.supportedFormats(FormatSupport.MediaType.VIDEO).joinToString(","),
            "audio_formats" to formatSupport.supportedFormats(FormatSupport.MediaType.AUDIO).joinToString(","),
            "time_since_init" to (elapsedRealtime() - initTimeMillis).toString(),
        )

        // Collect install_timestamp
        try {
            // If the package lookup throws, install_timestamp is simply omitted and building
            // continues.
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            params["install_timestamp"] = packageInfo.firstInstallTime.toString()
        } catch (e: Exception) {
            logger.debug("fetchManifest: Failed to get install timestamp")
        }

        // Include purchased products if available
        activePurchasesCache.getStoredIds()?.let {
            params["purchased_products"] = it.joinToString(",")
        }

        // The advertising key is read on the IO dispatcher, and an empty key means gaid is not
        // sent.
        val gaid = withContext(Dispatchers.IO) { idProvider.advertising.key }
        if (gaid.isNotEmpty()) {
            params["gaid"] = gaid
        }

        // Include billing_country_code if available
        billingConfigCache.getConfig()?.let {
            params["billing_country_code"] = it.countryCode
        }

        // Include IAB TCF consent string if available
        val sharedPrefs = context.getSharedPreferences("IABTCF", Context.MODE_PRIVATE)
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The IABTCF preferences file is checked first, and the default preferences only when it
        // has no TC string. With neither, iab_tcf_string is omitted.
        val iabtcfString = sharedPrefs.getString("IABTCF_TCString", null)
            ?: defaultPrefs.getString("IABTCF_TCString", null)
        if (iabtcfString != null) {
            params["iab_tcf_string"] = iabtcfString
        }

        // Device info is merged after the identifier fields, so a device key with the same name
        // replaces them. The settings values added next can in turn replace device keys.
        params.putAll(DeviceInfo.getDeviceInfo(context))

        // Include Tormera and mediation enablement state
        val settings = TormeraAds.settings
        val environmentType = settings.environment.type ?: ""
        // Maps the nullable flag onto three strings, so an unset value stays distinct from false.
        val tormeraEnabledValue = when (settings.client.tormeraEnabled()) {
            null -> "unset"
            true -> "enabled"
            false -> "disabled"
        }
        params.putAll(
            mapOf(
                "sdk_version" to "6.3.0",
                "environment_type" to environmentType,
                "tormera_enabled_value" to tormeraEnabledValue,
                "mediation_enabled" to settings.environment.mediationEnabled.toString(),
            ),
        )

        // Consent state and optional client identifiers
        val consentParams = mutableMapOf(
            "consent_do_not_sell" to settings.consent.doNotSell.toString(),
            "consent_has_user_consent" to settings.consent.hasUserConsent.toString(),
        )
        val clientUserId = settings.client.userId
        // client_user_id is sent only for a non-null, non-empty id.
        if (clientUserId != null && clientUserId.isNotEmpty()) {
            consentParams["client_user_id"] = clientUserId
        }
        settings.client.variant?.let {
            // Only the variant character is sent, lowercased, so 'B' becomes "b".
            consentParams["client_variant"] = it.lowercaseChar().toString()
        }
        params.putAll(consentParams)

        // A missing cached app version is sent as an empty string rather than omitted.
        val appVersion = CacheHolder.cachedValue ?: ""
        params.putAll(mapOf("app_version" to appVersion))

        return params
    }
}
