package io.tormera.sdk

import android.os.Looper
import java.io.File
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Initialize, settings, owned game products and user context through the facade against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class TormeraAdsInitializeTest : StandInTest() {
    class Listener : InitializationListener {
        /**
         * A copy-on-write list lets the test read it while the callbacks add to it.
         */
        val heard = CopyOnWriteArrayList<Any>()
        override fun onInitialized() { heard += "initialized" }
        override fun onInitializationError(error: InitError) { heard += error }
    }


    @Test
    fun initializeSyncsTheManifestAndReportsSuccessOnce() {
        // Counting the earlier requests first means only the requests this initialize causes are
        // waited for.
        val before = manifestRequests().size
        assertEquals(listOf<Any>("initialized"), initialize().heard)
        awaitMain { manifestRequests().size > before }
        // The manifest's ads were applied to the ad store, with their assets downloaded.
        val stored = SdkSingletons.getSdkCore(activity).session.rewards.associateBy { it.id }
        // A Path asset means the rewarded ad's files were downloaded.
        assertTrue(stored.keys.toString(), stored["ad-rewarded-1"]?.asset is Advertising.Asset.Path)

        // A second initialize on a running SDK fails with GAME_ALREADY_INITIALIZED and gives no
        // success call.
        assertEquals(InitError.Type.GAME_ALREADY_INITIALIZED, (initialize().heard.single() as InitError).type)
    }

    @Test
    fun keysTheCodeRefusesAndServerRefusalsReachTheListener() {
        // One key is too short and one contains spaces, and both fail the format check.
        for (key in listOf("tooShort", "abcd efgh ijkl mn")) {
            val error = initialize(key).heard.single() as InitError
            assertEquals(InitError.Type.INVALID_API_KEY, error.type)
            // The error text comes from the string resource for a malformed key.
            assertEquals(activity.getString(R.string.init_error_invalid_api_key_format), error.type.description(activity))
            // Each key starts from a cleaned-up SDK.
            TormeraAds.cleanup()
        }
        // Well formed, but the stand-in answers 409 for a key it does not know. No manifest may be
        // stored by an earlier test in this JVM, else initialize starts from it.
        SdkSingletons.getPreferenceStore(activity).put<ManifestConfig>(StorageKey.MANIFEST_STORAGE_KEY, null)
        // A well-formed but unknown key gets a 409, which is reported as
        // INVALID_API_KEY_FOR_BUNDLE_ID.
        val refused = initialize("unknownapikey123").heard.single() as InitError
        assertEquals(InitError.Type.INVALID_API_KEY_FOR_BUNDLE_ID, refused.type)
    }

    @Test
    fun anAdOfAnUnknownProductTypeIsLeftOutAndTheOtherAdsAreKept() {
        // The first "consumable" in the stub manifest becomes "bundle", a product type the mapping
        // does not know.
        val json = File("stubs/backend/manifest.json").readText().replaceFirst("\"consumable\"", "\"bundle\"")
        val ads = GsonProvider.GSON.fromJson(json, ManifestDTO::class.java).toInAppPurchases()
        // The remaining ads are exactly the interstitial and the banner, in this order.
        assertEquals(listOf("ad-interstitial-1", "ad-banner-1"), ads.map { it.id })
    }

    @Test
    fun settingsAndQueuedOwnedProductsTravelInTheManifestRequest() {
        TormeraAds.setUserIdentifier("player-7")
        // The variant letter is sent in lower case, as client_variant=b.
        TormeraAds.setVariant('B')
        TormeraAds.setHasUserConsent(false)
        TormeraAds.setDoNotSell(true)
        TormeraAds.setEnvironmentType("staging")
        TormeraAds.setMediationEnabled(false)
        // Queued: no context is attached before initialize.
        TormeraAds.addOwnedGameProduct("sword-of-dawn", "ext-1")
        TormeraAds.addOwnedGameProduct("old-shield")
        // Removing a queued product drops it, so old-shield never reaches the request.
        TormeraAds.removeOwnedGameProduct("old-shield")
        val before = manifestRequests().size

        initialize()

        awaitMain { manifestRequests().size > before }
        // The settings must be in the first request made after this initialize.
        val request = manifestRequests().drop(before).first()
        for (part in listOf(
            "client_user_id=player-7", "client_variant=b", "consent_has_user_consent=false",
            "consent_do_not_sell=true", "environment_type=staging", "mediation_enabled=false",
            "owned_game_products", "sword-of-dawn",
        )) {
            // The failure message shows both the missing part and the whole request.
            assertTrue("$part in $request", part in request)
        }
        assertTrue(request, "old-shield" !in request)
    }

    @Test
    fun anUpdatedUserContextIsStoredAndFetchedAgain() {
        initialize()
        val before = manifestRequests().size

        // The update stores the attributes and starts a new manifest fetch that carries them as
        // JSON.
        TormeraAds.updateUserContext(activity, mapOf("level" to 12, "guild" to "owls"))

        // Other fetches may run meanwhile; the one that carries the update holds all of it.
        awaitMain { manifestRequests().drop(before).any { "\"guild\":\"owls\"" in it } }
        val request = manifestRequests().drop(before).first { "\"guild\":\"owls\"" in it }
        assertTrue(request, "\"level\":12" in request)
        // The stored level is the number 12, not its text.
        assertEquals(12, SdkSingletons.getKeyValueStore(activity).get().userAttributes["level"])
    }

    private fun initialize(key: String = BackendStandIn.API_KEY): Listener {
        val listener = Listener()
        TormeraAds.initialize(activity, key, listener)
        awaitMain { listener.heard.isNotEmpty() }
        return listener
    }

    companion object {
        fun manifestRequests(): List<String> = BackendStandIn.lines
            .filter { "manifest request" in it }
            .map { URLDecoder.decode(it, "UTF-8") }

        /** Runs the main looper until [condition] holds (the SDK calls its listeners on Main). */
        fun awaitMain(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
            // Polls the condition, running pending main looper tasks and sleeping 20 ms between
            // checks. Past the deadline, check throws an IllegalStateException saying timed out.
            val end = System.currentTimeMillis() + timeoutMillis
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
    }
}
