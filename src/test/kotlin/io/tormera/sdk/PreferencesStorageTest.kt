/*
 * Tests PreferencesStorage over the SharedPreferences file named Tormera. Each check writes
 * through one store and reads through a new one on the same file, so only what was persisted
 * counts. The tests cover one key for each kind of state, a session kept across a manifest change,
 * and values moved from old keys.
 */
package io.tormera.sdk

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesStorageTest {
    private val preferences = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("Tormera", Context.MODE_PRIVATE)

    // A new store over the same file, as after a restart of the app.
    private fun store(): PreferenceStore = PreferencesStorage(preferences, TaggedLogger("PreferencesStorageTest"))

    /**
     * Builds a minimal manifest with the given ttl and one ad object per id, joined with commas
     * into the ads array.
     */
    private fun manifest(ttl: Int, vararg adIds: String): ManifestDTO = GsonProvider.GSON.fromJson(
        """{"meta":{"ttl":$ttl,"app_id":"app"},"config":{"ads":{},"cache":{"global":{"max_ads":3}}},
           "ads":[${adIds.joinToString { "{\"id\":\"$it\"}" }}],"token":"t"}""",
        ManifestDTO::class.java
    )

    @Test
    fun keepsEachKindOfStateUnderItsKey() {
        store().apply {
            // One item has an external id and one has none, to check that both survive.
            config = AppConfig(listOf(ItemModel("sword", "ext-1"), ItemModel("shield", null)))
            setState(AdPickerType.BANNER, AdPickerUsage(mutableSetOf("ad-1")))
            setFlag("banner-9", true)
            userContext = UserContext(mutableMapOf("level" to "7"))
        }

        val reread = store()
        assertEquals(listOf(ItemModel("sword", "ext-1"), ItemModel("shield", null)), reread.config.items)
        assertEquals(setOf("ad-1"), reread.getState(AdPickerType.BANNER).selected)
        // A picker type that was never written reads as an empty selection.
        assertTrue(reread.getState(AdPickerType.FULLSCREEN).selected.isEmpty())
        assertTrue(reread.isFlagSet("banner-9"))
        assertEquals("7", reread.userContext.userAttributes["level"])
        // The item list is stored under the key OwnedGameProducts.
        assertTrue(preferences.contains("OwnedGameProducts"))

        // Clearing a flag must persist as well as setting it.
        reread.setFlag("banner-9", false)
        assertFalse(store().isFlagSet("banner-9"))
    }

    @Test
    fun aNewManifestKeepsTheAppliedAdsOfTheSession() {
        val storage = store()
        assertNull(storage.session)
        // A newly started session has its ads applied.
        storage.startSession(manifest(600, "a1", "a2"))
        assertEquals(true, storage.session!!.adsApplied)

        // endSession stores the new manifest's meta but the session's ads.
        storage.endSession(manifest(60, "b1"))
        val session = store().session!!
        assertEquals(listOf("a1", "a2"), session.manifest.ads!!.map { it.id })
        assertEquals(60, session.manifest.meta.ttl)
        assertEquals(true, session.adsApplied)
    }

    @Test
    fun movesAValueUnderAnOldKeyToItsKey() {
        // Puts {"a":3} under an old key.
        preferences.edit().putString("usage_stat_v1", "{\"a\":3}").commit()

        // Reading the state moves the value: it appears under the current key with
        // initializeAttempt 3, and the old key is removed.
        val stat = store().state!!
        assertEquals(3, stat.initializeAttempt)
        assertFalse(preferences.contains("usage_stat_v1"))
        assertTrue(preferences.contains(StorageKey.USAGE_STAT_STORAGE_KEY.key))
    }

    @Test
    fun anOldKeyThatReadsAsNothingLeavesTheOtherKeysAlone() {
        store().userContext = UserContext(mutableMapOf("level" to "7"))
        // Puts a value that is not JSON under an old key.
        preferences.edit().putString("legacy_v0", "not json").commit()

        val reread = store()
        // The bad value reads as no state, and the user context written earlier is still there.
        assertNull(reread.state)
        assertEquals("7", reread.userContext.userAttributes["level"])
    }
}
